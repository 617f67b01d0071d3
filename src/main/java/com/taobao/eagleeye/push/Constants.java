/*
 * Declares one shared string constant that names a send lock file.
 */
package com.taobao.eagleeye.push;

public class Constants {
    
    public static final String EAGLEEYE_SEND_LOCK = "eagleeye-send.lock";
    
}

package com.taobao.eagleeye;

/**
 * The base of everything EagleEye logs: when it was logged, a message and a result code
 */
class BaseContext {

    long logTime;

    String callBackMsg;

    String resultCode;
}

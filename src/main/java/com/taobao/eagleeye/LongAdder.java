package com.taobao.eagleeye;

/**
 * The adder the stat functions count with; the JDK's LongAdder does the work
 */
class LongAdder extends java.util.concurrent.atomic.LongAdder {
    private static final long serialVersionUID = 1L;
}

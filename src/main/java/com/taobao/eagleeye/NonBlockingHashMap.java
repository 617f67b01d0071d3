package com.taobao.eagleeye;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map; the JDK's ConcurrentHashMap does the work
 */
class NonBlockingHashMap<K, V> extends ConcurrentHashMap<K, V> {
    private static final long serialVersionUID = 1L;
}

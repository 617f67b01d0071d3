package com.taobao.eagleeye;

/**
 * Allows at most capacity acquisitions per period; the bucket is filled again when a period has passed
 */
class TokenBucket {
    private final int capacity;
    private final long periodMillis;
    private int tokens;
    private long lastRefillTime;

    TokenBucket(int capacity, int periodMillis) {
        this.capacity = capacity;
        this.periodMillis = periodMillis;
        this.tokens = capacity;
    }

    synchronized boolean acquire(long now) {
        if (now - lastRefillTime >= periodMillis) {
            tokens = capacity;
            lastRefillTime = now;
        }
        if (tokens > 0) {
            tokens--;
            return true;
        }
        return false;
    }
}

/*
 * Replacement for the metrics library's StringUtils: the two helpers EagleEye calls.
 */
package com.alibaba.metrics;

public class StringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

/*
 * Builds trace ids by concatenating an 8-hex-digit IPv4 address, the current time in ms, a
 * sequence number and the process id. The local address's hex form and the pid are computed once
 * at class load.
 */
package com.taobao.eagleeye;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes trace ids: the ip as 8 hex digits, the time in ms, a 4-digit sequence and the pid
 */
class TraceIdGenerator {
    private static final String IP_16 = getIP_16(EagleEye.LOCAL_IP_ADDRESS);
    private static final String PID = EagleEyeCoreUtils.getCurrrentPidString();
    private static final AtomicInteger count = new AtomicInteger(1000);

    static String getIp16() {
        return IP_16;
    }

    static String generate(String ip) {
        String ip16 = ip != null && !ip.isEmpty() ? getIP_16(ip) : IP_16;
        return ip16 + System.currentTimeMillis() + getNextId() + PID;
    }

    private static int getNextId() {
        for (;;) {
            int current = count.get();
            // Values cycle from 1000 to 9001: 9000 gives 9001, and 9001 (over 9000) wraps to 1000,
            // so each id gets exactly 4 digits.
            int next = current > 9000 ? 1000 : current + 1;
            if (count.compareAndSet(current, next)) {
                return next;
            }
        }
    }

    private static String getIP_16(String ip) {
        String[] ips = ip.split("\\.");
        if (ips.length != 4) {
            // While IP_16 is itself being initialized it is still null, so a malformed local
            // address yields 7f000001; later calls fall back to the local hex.
            return IP_16 != null ? IP_16 : "7f000001";
        }
        StringBuilder sb = new StringBuilder(8);
        for (String column : ips) {
            try {
                String hex = Integer.toHexString(Integer.parseInt(column.trim()) & 0xff);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            } catch (NumberFormatException e) {
                return IP_16 != null ? IP_16 : "7f000001";
            }
        }
        return sb.toString();
    }
}

/*
 * Stand-in for the Pandora container (a host program that is not rebuilt here): the answer of a pandolet command: a status, a message and named values.
 */
package com.taobao.pandora.pandolet.domain;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class PandoletResponse {
    private final int status;
    private final String message;
    private final Map<String, String[]> values;

    public PandoletResponse(int status, String message, Map<String, String[]> values) {
        this.status = status;
        this.message = message;
        this.values = new LinkedHashMap<String, String[]>(values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(status).append(' ').append(message);
        for (Map.Entry<String, String[]> entry : values.entrySet()) {
            sb.append("\n  ").append(entry.getKey()).append(" = ").append(Arrays.toString(entry.getValue()));
        }
        return sb.toString();
    }
}

/*
 * Stand-in for the Pandora container (a host program that is not rebuilt here): builds a pandolet's answer.
 */
package com.taobao.pandora.pandolet.builder;

import com.taobao.pandora.pandolet.domain.PandoletResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResponseBuilder {
    private int status;
    private String message = "";
    private String name;
    private final Map<String, String[]> values = new LinkedHashMap<String, String[]>();

    public ResponseBuilder status(int status) {
        this.status = status;
        return this;
    }

    public ResponseBuilder status(String message) {
        this.message = message;
        return this;
    }

    public ResponseBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * the values of the last name given
     */
    public ResponseBuilder stringValue(String... value) {
        values.put(name, value);
        return this;
    }

    public PandoletResponse build() {
        return new PandoletResponse(status, message, values);
    }
}

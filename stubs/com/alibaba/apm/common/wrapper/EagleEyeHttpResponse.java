/*
 * Replacement for APM's response wrapper (outside code): the status code of the response it wraps.
 */
package com.alibaba.apm.common.wrapper;

import javax.servlet.http.HttpServletResponse;

public class EagleEyeHttpResponse {
    private final HttpServletResponse httpServletResponse;

    public EagleEyeHttpResponse(HttpServletResponse httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }

    public String getStatusCode() {
        return String.valueOf(httpServletResponse.getStatus());
    }
}

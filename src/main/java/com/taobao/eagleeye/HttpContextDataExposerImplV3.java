/*
 * Reads the response status through getStatus and returns it as decimal text.
 */
package com.taobao.eagleeye;

import javax.servlet.http.HttpServletResponse;

class HttpContextDataExposerImplV3 implements HttpContextDataExposer {
    @Override
    public String getStatusCode(HttpServletResponse r) {
        // Servlet 3
        int status = r.getStatus();
        // The common 200 case returns a constant instead of converting the number.
        if (status == 200) {
            return "200";
        }
        return Integer.toString(status);
    }
}

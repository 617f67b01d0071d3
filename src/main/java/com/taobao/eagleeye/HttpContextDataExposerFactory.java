/*
 * Chooses how to read a response's status code. If any class in the response's hierarchy declares
 * getStatus and it returns non-null, the V3 exposer is loaded by name and probed once on this
 * response. Any failure in loading or probing falls back to the V2 implementation.
 */
package com.taobao.eagleeye;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletResponse;

class HttpContextDataExposerFactory {

    final public static HttpContextDataExposer createDataExposer(HttpServletResponse httpResponse) {
        if (isGreaterThanVersion3(httpResponse)) {
            try {
                final HttpContextDataExposer exposer = (HttpContextDataExposer) Class
                        .forName("com.taobao.eagleeye.HttpContextDataExposerImplV3").newInstance();
                // Probe call: if the V3 exposer can't read this response, the throw drops to the
                // V2 fallback.
                exposer.getStatusCode(httpResponse);
                return exposer;
            } catch (Throwable e) {
            }
        }
        return new HttpContextDataExposerImplV2();
    }

    final private static boolean isGreaterThanVersion3(HttpServletResponse r) {
        if (null != r) {
            final Class<? extends HttpServletResponse> clazz = r.getClass();
            Class<?> curClazz = clazz;
            // Walks from the concrete class up to Object, because getDeclaredMethod sees only
            // methods declared on that exact class.
            while (null != curClazz && !curClazz.equals(Object.class)) {
                try {
                    final Method getStatusMethod = curClazz.getDeclaredMethod("getStatus");
                    if (null != getStatusMethod) {
                        final Object status = getStatusMethod.invoke(r);
                        if (null != status) {
                            return true;
                        }
                    }
                } catch (Throwable e) {
                }

                curClazz = curClazz.getSuperclass();
            }
        }
        return false;
    }

}

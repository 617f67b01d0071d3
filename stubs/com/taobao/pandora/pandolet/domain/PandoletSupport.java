/*
 * Stand-in for the Pandora container (a host program that is not rebuilt here): the base of a pandolet. The container
 * sets pandoletService; the metric methods are the getters among its commands (get.../is..., no parameter, a number
 * or a boolean answered).
 */
package com.taobao.pandora.pandolet.domain;

import com.taobao.pandora.pandolet.annotation.Service;
import com.taobao.pandora.pandolet.service.PandoletService;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

public abstract class PandoletSupport implements Pandolet {

    public PandoletService pandoletService;

    @Override
    public Map<String, String> getMetricMethods() {
        Map<String, String> metrics = new TreeMap<String, String>();
        for (Method method : getClass().getMethods()) {
            Class<?> type = method.getReturnType();
            String name = method.getName();
            if (method.isAnnotationPresent(Service.class) && method.getParameterTypes().length == 0
                    && (name.startsWith("get") || name.startsWith("is"))
                    && (type == int.class || type == long.class || type == boolean.class)) {
                metrics.put(getName() + "." + name, name);
            }
        }
        return metrics;
    }
}

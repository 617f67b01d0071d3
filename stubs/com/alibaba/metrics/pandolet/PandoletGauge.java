/*
 * Replacement for the metrics library's PandoletGauge: a gauge whose value is a pandolet's metric method.
 */
package com.alibaba.metrics.pandolet;

import com.alibaba.metrics.Gauge;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.service.PandoletService;

public class PandoletGauge implements Gauge<Object> {
    private final Pandolet pandolet;
    private final String methodName;

    public PandoletGauge(PandoletService pandoletService, Pandolet pandolet, String methodName) {
        this.pandolet = pandolet;
        this.methodName = methodName;
    }

    @Override
    public Object getValue() {
        try {
            return pandolet.getClass().getMethod(methodName).invoke(pandolet);
        } catch (Exception e) {
            return null;
        }
    }
}

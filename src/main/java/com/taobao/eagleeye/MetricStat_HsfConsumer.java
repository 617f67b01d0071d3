/*
 * Reports one HSF consumer call into the "hsf" group as three compass metrics: a global one, one
 * tagged with service and method, and one tagged with the dpath_env user data.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

import java.util.HashMap;

class MetricStat_HsfConsumer extends MetricStatFunc {

    @Override
    public void reportMetrics(AbstractContext ctx) {
        String serviceName = ctx.getServiceName() == null ? HSF_CONSUMER_SERVICE_NULL : ctx.getServiceName();
        String methodName = ctx.getMethodName() == null ? HSF_CONSUMER_METHOD_NULL : ctx.getMethodName();

        String dpathEnvValue = EagleEye.getUserData(DPATH);

        MetricName global = new MetricName(HSF_CONSUMER, MetricLevel.MAJOR);
        MetricName method = new MetricName(HSF_CONSUMER_SERVICE_METHOD, new HashMap<String, String>(4) {{
            put(SERVICE, serviceName);
            put(METHOD, methodName);
        }}, MetricLevel.NORMAL);
        MetricName dpathStat = null;

        // When that user data is blank, dpathStat stays null and setCompassQuantity skips it.
        if (EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
            dpathStat = new MetricName(HSF_CONSUMER, new HashMap<String, String>(4) {{
                put(DPATH, dpathEnvValue);
            }}, MetricLevel.MAJOR);
        }

        // A blank resultCode or "00" is recorded as success.
        setCompassQuantity(ctx, HSF_GROUP, "00", global, method, dpathStat);
    }

}

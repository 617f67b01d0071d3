/*
 * Records a local call under the "local" group in three compass metrics: a global one, one tagged
 * with the service name, and one tagged with both service and method; a resultCode of "00" or a
 * blank code counts as success.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

class MetricStat_Local extends MetricStatFunc {

    @Override
    public void reportMetrics(AbstractContext ctx) {

        MetricName global = MetricName.build(LOCAL).level(MetricLevel.NORMAL);
        MetricName className = MetricName.build(LOCAL_CLASS).level(MetricLevel.NORMAL)
            .tagged(SERVICE, ctx.getServiceName());
        MetricName methodName = MetricName.build(LOCAL_CLASS_METHOD).level(MetricLevel.NORMAL)
            .tagged(SERVICE, ctx.getServiceName()).tagged(METHOD, ctx.getMethodName());
        setCompassQuantity(ctx, LOCAL_GROUP, "00", global, className, methodName);
    }
}

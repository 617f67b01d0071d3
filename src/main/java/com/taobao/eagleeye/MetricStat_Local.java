package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

class MetricStat_Local extends MetricStatFunc {

    @Override
    public void reportMetrics(AbstractContext ctx) {

        MetricName global = MetricName.build(new String[]{LOCAL}).level(MetricLevel.NORMAL);
        MetricName className = MetricName.build(new String[]{LOCAL_CLASS}).level(MetricLevel.NORMAL)
            .tagged(new String[]{SERVICE, ctx.getServiceName()});
        MetricName methodName = MetricName.build(new String[]{LOCAL_CLASS_METHOD}).level(MetricLevel.NORMAL)
            .tagged(new String[]{SERVICE, ctx.getServiceName()}).tagged(new String[]{METHOD, ctx.getMethodName()});
        setCompassQuantity(ctx, LOCAL_GROUP, "00", global, className, methodName);
    }
}

package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

import java.util.HashMap;

class MetricStat_Notify extends MetricStatFunc {
	@Override
	public void reportMetrics(final AbstractContext ctx) {

		String method = ctx.getMethodName();
		
		final String dpath_env = EagleEye.getUserData("dpath_env");

		if (EagleEyeCoreUtils.isNotBlank(method)) {

			// direction prefix at [0], topic at [1], group at [3]
			String[] split = method.split(":");
			if (split.length >= 4) {
				if (EagleEyeCoreUtils.isNotBlank(split[0])) {

					MetricName globalSuccessMetricName = null;
					MetricName groupSuccessMetricName = null;
					MetricName dpathSuccessMetricName = null;
					MetricName topicSuccessMetricName = null;

					MetricName globalClusterSuccMetricName = null;
					MetricName topicClusterSuccMetricName = null;

					final String group = split[3] == null ? "notify_group_null" : split[3];
					final String topic = split[1] == null ? "notify_topic_null" : split[1];

					if (split[0].startsWith("send")) {
						// send

						globalSuccessMetricName = new MetricName("middleware.notify.send", MetricLevel.MAJOR);

						groupSuccessMetricName = new MetricName("middleware.notify.send.group_id", new HashMap<String, String>(2) {
							{
								put("group_id", group);
							}
						}, MetricLevel.NORMAL);

						if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
							dpathSuccessMetricName = new MetricName("middleware.notify.send", new HashMap<String, String>(4) {
								{
									put("dpath_env", dpath_env);
								}
							}, MetricLevel.MAJOR);
						}

						topicSuccessMetricName = new MetricName("middleware.notify.send.topic", new HashMap<String, String>(2) {
							{
								put("topic", topic);
							}
						}, MetricLevel.NORMAL);
						
						globalClusterSuccMetricName = new MetricName("middleware.notify.send.cluster", MetricLevel.NORMAL);
						
						topicClusterSuccMetricName = new MetricName("middleware.notify.send.topic.cluster", new HashMap<String, String>(2) {
							{
								put("topic", topic);
							}
						}, MetricLevel.NORMAL);

					} else if (split[0].startsWith("recv")) {
						// recv

						globalSuccessMetricName = new MetricName("middleware.notify.receive", MetricLevel.MAJOR);
						groupSuccessMetricName = new MetricName("middleware.notify.receive.group_id", new HashMap<String, String>(2) {
							{
								put("group_id", split[3]);
							}
						}, MetricLevel.NORMAL);

						if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
							dpathSuccessMetricName = new MetricName("middleware.notify.receive", new HashMap<String, String>(4) {
								{
									put("dpath_env", dpath_env);
								}
							}, MetricLevel.MAJOR);
						}

						topicSuccessMetricName = new MetricName("middleware.notify.receive.topic", new HashMap<String, String>(2) {
							{
								put("topic", topic);
							}
						}, MetricLevel.NORMAL);
						
						globalClusterSuccMetricName = new MetricName("middleware.notify.receive.cluster", MetricLevel.NORMAL);
						
						topicClusterSuccMetricName = new MetricName("middleware.notify.receive.topic.cluster", new HashMap<String, String>(2) {
							{
								put("topic", topic);
							}
						}, MetricLevel.NORMAL);

					} else {
						return;
					}

					setCompassQuantity(ctx, "notify", "00", globalSuccessMetricName, groupSuccessMetricName, dpathSuccessMetricName, topicSuccessMetricName);
					setClusterQuantity(ctx, "notify", "00", globalClusterSuccMetricName, topicClusterSuccMetricName);
				}
			} else {
				EagleEye.selfLog("[WARN] error notify method name " + method);
			}
		}
	}
}

package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

import java.util.HashMap;

/**
 * | cell/ <num> | service/ <"MQSend" or "MQRecv"> | method/ topic:group | result/ <"suc" or "fail"> | rt/ <long>
 * | | | | |
 * | call num[key | topic:group[fixed] | "MQsend" or "MQRecv" [key(mpt1)] | "00" or "01" [key(pt1)] | rt [value ] |         
 */
class MetricStat_Metaq extends MetricStatFunc {
	@Override
	public void reportMetrics(final AbstractContext ctx) {

		String service = ctx.getServiceName();
		String method = ctx.getMethodName();
		final String dpath_env = EagleEye.getUserData("dpath_env");

		if (EagleEyeCoreUtils.isNotBlank(method)) {

			String[] split = method.split(":");

			if (split.length >= 2) {
				MetricName globalSuccessMetricName = null;
				MetricName groupSuccessMetricName = null;
				MetricName dpathSuccessMetricName = null;
				MetricName topicSuccessMetricName = null;

				MetricName globalClusterSuccMetricName = null;
				MetricName topicClusterSuccMetricName = null;

				final String group = split[1] == null ? "metaq_group_null" : split[1];
				final String topic = split[0] == null ? "metaq_topic_null" : split[0];

				if ("MQSend".equals(service)) {

					//send
					globalSuccessMetricName = new MetricName("middleware.metaq-clnt.send", MetricLevel.MAJOR);
					groupSuccessMetricName = new MetricName("middleware.metaq-clnt.send.group_id", new HashMap<String, String>(2) {
						{
							put("group_id", group);
						}
					}, MetricLevel.NORMAL);
					if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
						dpathSuccessMetricName = new MetricName("middleware.metaq-clnt.send", new HashMap<String, String>(4) {
							{
								put("dpath_env", dpath_env);
							}
						}, MetricLevel.MAJOR);
					}

					topicSuccessMetricName = new MetricName("middleware.metaq-clnt.send.topic", new HashMap<String, String>(2) {
						{
							put("topic", topic);
						}
					}, MetricLevel.NORMAL);

					globalClusterSuccMetricName = new MetricName("middleware.metaq-clnt.send.cluster", MetricLevel.NORMAL);

					topicClusterSuccMetricName = new MetricName("middleware.metaq-clnt.send.topic.cluster", new HashMap<String, String>(2) {
						{
							put("topic", topic);
						}
					}, MetricLevel.NORMAL);

				} else if ("MQRecv".equals(service)) {

					//receive
					globalSuccessMetricName = new MetricName("middleware.metaq-clnt.receive", MetricLevel.MAJOR);
					groupSuccessMetricName = new MetricName("middleware.metaq-clnt.receive.group_id", new HashMap<String, String>() {
						{
							put("group_id", group);
						}
					}, MetricLevel.NORMAL);
					if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
						dpathSuccessMetricName = new MetricName("middleware.metaq-clnt.receive", new HashMap<String, String>(4) {
							{
								put("dpath_env", dpath_env);
							}
						}, MetricLevel.MAJOR);
					}

					topicSuccessMetricName = new MetricName("middleware.metaq-clnt.receive.topic", new HashMap<String, String>(2) {
						{
							put("topic", topic);
						}
					}, MetricLevel.NORMAL);

					globalClusterSuccMetricName = new MetricName("middleware.metaq-clnt.receive.cluster", MetricLevel.NORMAL);

					topicClusterSuccMetricName = new MetricName("middleware.metaq-clnt.receive.topic.cluster", new HashMap<String, String>(2) {
						{
							put("topic", topic);
						}
					}, MetricLevel.NORMAL);

				} else {
					return;
				}

				setCompassQuantity(ctx, "metaq", "00", globalSuccessMetricName, groupSuccessMetricName, dpathSuccessMetricName, topicSuccessMetricName);

				setClusterQuantity(ctx, "metaq", "00", globalClusterSuccMetricName, topicClusterSuccMetricName);
				return;
			} else {
				EagleEye.selfLog("[WARN] error metaq method name " + method);
			}

		}
	}
}

/*
 * Turns a MetaQ send or receive trace into compass metrics. The method name is split into topic
 * and group, and the service name picks the send or receive family of MetricNames. Non-blank DPATH
 * user data adds one more name tagged with that value. The per-call names go to setCompassQuantity
 * and the global and per-topic cluster names go to setClusterQuantity, both under METAQ_GROUP. A
 * blank method records nothing, and a method with too few parts only writes a warning to the self
 * log.
 */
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
		// Read once here so that both branches tag their DPATH name with the same value; a blank
		// value leaves that name null.
		final String dpath_env = EagleEye.getUserData(DPATH);

		if (EagleEyeCoreUtils.isNotBlank(method)) {

			String[] split = method.split(METAQ_METHOD_SPLIT);

			// Worked case: a method shaped as topic, separator, group gives [topic, group] and
			// passes. A method without the separator gives one element and falls through to the
			// warning below. Any parts after index 1 are ignored.
			if (split.length >= 2) {
				MetricName globalSuccessMetricName = null;
				MetricName groupSuccessMetricName = null;
				MetricName dpathSuccessMetricName = null;
				MetricName topicSuccessMetricName = null;

				MetricName globalClusterSuccMetricName = null;
				MetricName topicClusterSuccMetricName = null;

				final String group = split[1] == null ? METAQ_GROUP_NULL : split[1];
				final String topic = split[0] == null ? METAQ_TOPIC_NULL : split[0];

				// The service name decides the direction; any service other than the send or
				// receive name returns below without recording.
				if (METAQ_SEND_SERVICE_NAME.equals(service)) {

					//send
					globalSuccessMetricName = new MetricName(METAQ_SEND, MetricLevel.MAJOR);
					groupSuccessMetricName = new MetricName(METAQ_SEND_GROUPID, new HashMap<String, String>(2) {
						{
							put(METAQ_GROUP_ID, group);
						}
					}, MetricLevel.NORMAL);
					if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
						dpathSuccessMetricName = new MetricName(METAQ_SEND, new HashMap<String, String>(4) {
							{
								put(DPATH, dpath_env);
							}
						}, MetricLevel.MAJOR);
					}

					topicSuccessMetricName = new MetricName(METAQ_SEND_TOPIC, new HashMap<String, String>(2) {
						{
							put(METAQ_TOPIC, topic);
						}
					}, MetricLevel.NORMAL);

					globalClusterSuccMetricName = new MetricName(METAQ_SEND_CLUSTER, MetricLevel.NORMAL);

					topicClusterSuccMetricName = new MetricName(METAQ_SEND_TOPIC_CLUSTER, new HashMap<String, String>(2) {
						{
							put(METAQ_TOPIC, topic);
						}
					}, MetricLevel.NORMAL);

				} else if (METAQ_RECEIVE_SERVICE_NAME.equals(service)) {

					//receive
					globalSuccessMetricName = new MetricName(METAQ_RECEIVE, MetricLevel.MAJOR);
					groupSuccessMetricName = new MetricName(METAQ_RECEIVE_GROUPID, new HashMap<String, String>() {
						{
							put(METAQ_GROUP_ID, group);
						}
					}, MetricLevel.NORMAL);
					if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
						dpathSuccessMetricName = new MetricName(METAQ_RECEIVE, new HashMap<String, String>(4) {
							{
								put(DPATH, dpath_env);
							}
						}, MetricLevel.MAJOR);
					}

					topicSuccessMetricName = new MetricName(METAQ_RECEIVE_TOPIC, new HashMap<String, String>(2) {
						{
							put(METAQ_TOPIC, topic);
						}
					}, MetricLevel.NORMAL);

					globalClusterSuccMetricName = new MetricName(METAQ_RECEIVE_CLUSTER, MetricLevel.NORMAL);

					topicClusterSuccMetricName = new MetricName(METAQ_RECEIVE_TOPIC_CLUSTER, new HashMap<String, String>(2) {
						{
							put(METAQ_TOPIC, topic);
						}
					}, MetricLevel.NORMAL);

				} else {
					return;
				}

				// Both calls pass the fixed result code "00", so every message that reaches here
				// is counted as a success; dpathSuccessMetricName may still be null at this point.
				setCompassQuantity(ctx, METAQ_GROUP, "00", globalSuccessMetricName, groupSuccessMetricName, dpathSuccessMetricName, topicSuccessMetricName);

				setClusterQuantity(ctx, METAQ_GROUP, "00", globalClusterSuccMetricName, topicClusterSuccMetricName);
				return;
			} else {
				EagleEye.selfLog("[WARN] error metaq method name " + method);
			}

		}
	}
}

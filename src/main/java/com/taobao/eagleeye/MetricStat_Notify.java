/*
 * Records Notify message traffic as compass metrics. The method name is split, and the prefix of
 * its first part selects the send or receive family of MetricNames. The global, per-group,
 * per-topic and optional DPATH names go to setCompassQuantity. The global and per-topic cluster
 * names go to setClusterQuantity, and all of them are filed under NOTIFY_GROUP. A method with
 * fewer than four parts only writes a warning.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

import java.util.HashMap;

class MetricStat_Notify extends MetricStatFunc {
	@Override
	public void reportMetrics(final AbstractContext ctx) {

		String method = ctx.getMethodName();
		
		final String dpath_env = EagleEye.getUserData(DPATH);

		if (EagleEyeCoreUtils.isNotBlank(method)) {

			// direction prefix at [0], topic at [1], group at [3]
			String[] split = method.split(NOTIFY_METHOD_SPLIT);
			// With fewer than four parts, split[3] would throw ArrayIndexOutOfBoundsException, so
			// shorter names go to the warning branch instead. Example: a name with three
			// separators gives four parts and passes.
			if (split.length >= 4) {
				// A blank first part has no direction to test, so nothing is recorded and no
				// warning is written either.
				if (EagleEyeCoreUtils.isNotBlank(split[0])) {

					MetricName globalSuccessMetricName = null;
					MetricName groupSuccessMetricName = null;
					MetricName dpathSuccessMetricName = null;
					MetricName topicSuccessMetricName = null;

					MetricName globalClusterSuccMetricName = null;
					MetricName topicClusterSuccMetricName = null;

					final String group = split[3] == null ? NOTIFY_GROUP_NULL : split[3];
					final String topic = split[1] == null ? NOTIFY_TOPIC_NULL : split[1];

					// This is a prefix match, not equality, so the first part may carry extra text
					// after the send or receive prefix; if neither prefix matches, the method
					// returns without recording.
					if (split[0].startsWith(NOTIFY_SEND_PREFIX)) {
						// send

						globalSuccessMetricName = new MetricName(NOTIFY_SEND, MetricLevel.MAJOR);

						groupSuccessMetricName = new MetricName(NOTIFY_SEND_GROUPID, new HashMap<String, String>(2) {
							{
								put(NOTIFY_GROUP_ID, group);
							}
						}, MetricLevel.NORMAL);

						if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
							dpathSuccessMetricName = new MetricName(NOTIFY_SEND, new HashMap<String, String>(4) {
								{
									put(DPATH, dpath_env);
								}
							}, MetricLevel.MAJOR);
						}

						topicSuccessMetricName = new MetricName(NOTIFY_SEND_TOPIC, new HashMap<String, String>(2) {
							{
								put(NOTIFY_TOPIC, topic);
							}
						}, MetricLevel.NORMAL);
						
						globalClusterSuccMetricName = new MetricName(NOTIFY_SEND_CLUSTER, MetricLevel.NORMAL);
						
						topicClusterSuccMetricName = new MetricName(NOTIFY_SEND_TOPIC_CLUSTER, new HashMap<String, String>(2) {
							{
								put(NOTIFY_TOPIC, topic);
							}
						}, MetricLevel.NORMAL);

					} else if (split[0].startsWith(NOTIFY_RECEIVE_PREFIX)) {
						// recv

						globalSuccessMetricName = new MetricName(NOTIFY_RECEIVE, MetricLevel.MAJOR);
						groupSuccessMetricName = new MetricName(NOTIFY_RECEIVE_GROUPID, new HashMap<String, String>(2) {
							{
								put(NOTIFY_GROUP_ID, split[3]);
							}
						}, MetricLevel.NORMAL);

						if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
							dpathSuccessMetricName = new MetricName(NOTIFY_RECEIVE, new HashMap<String, String>(4) {
								{
									put(DPATH, dpath_env);
								}
							}, MetricLevel.MAJOR);
						}

						topicSuccessMetricName = new MetricName(NOTIFY_RECEIVE_TOPIC, new HashMap<String, String>(2) {
							{
								put(NOTIFY_TOPIC, topic);
							}
						}, MetricLevel.NORMAL);
						
						globalClusterSuccMetricName = new MetricName(NOTIFY_RECEIVE_CLUSTER, MetricLevel.NORMAL);
						
						topicClusterSuccMetricName = new MetricName(NOTIFY_RECEIVE_TOPIC_CLUSTER, new HashMap<String, String>(2) {
							{
								put(NOTIFY_TOPIC, topic);
							}
						}, MetricLevel.NORMAL);

					} else {
						return;
					}

					// Both calls use the fixed code "00", so each message that reaches here is
					// counted as a success; the DPATH name passed in may be null.
					setCompassQuantity(ctx, NOTIFY_GROUP, "00", globalSuccessMetricName, groupSuccessMetricName, dpathSuccessMetricName, topicSuccessMetricName);
					setClusterQuantity(ctx, NOTIFY_GROUP, "00", globalClusterSuccMetricName, topicClusterSuccMetricName);
				}
			} else {
				EagleEye.selfLog("[WARN] error notify method name " + method);
			}
		}
	}
}

/*
 * Records each HTTP request's span1 value into FastCompass metrics under TOMCAT_GROUP. The trace
 * name yields a host and a url, which are joined into the path tag. A global request compass
 * always records. A per-path compass records only while TOMCAT_PATH_SWITCH is on, and a
 * DPATH-tagged compass records when DPATH user data is set. The numeric result code picks SUCCESS
 * or ERROR for all of them.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;

import java.util.HashMap;

/**
 * Records HTTP request metrics: status below 400 counts as success,
 * anything else as error.
 */
class MetricStat_Tomcat extends MetricStatFunc {

	@Override
	public void reportMetrics(AbstractContext ctx) {

		String httpStatus = ctx.getResultCode();

		// Without a status there is nothing to classify, so the request is not counted at all.
		if (httpStatus == null) {
			return;
		}

		String dpath_env = EagleEye.getUserData(DPATH);

		String host = getHostFromPath(ctx.getTraceName()), url = getUrlFromPath(ctx.getTraceName());
		// If either part is null, the path collapses to TOMCAT_ILLEGAL_PATH, so all such requests
		// share one per-path compass.
		String path = host == null || url == null ? TOMCAT_ILLEGAL_PATH : host + url;

		MetricName globalHTTPstat = new MetricName(TOMCAT_REQUEST, MetricLevel.MAJOR);
		MetricName dpath_envStat = null;
		if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
			dpath_envStat = new MetricName(TOMCAT_REQUEST, new HashMap<String, String>(4) {
				{
					put(DPATH, dpath_env);
				}
			}, MetricLevel.MAJOR);
		}

		FastCompass globalHTTPCompass = MetricManager.getFastCompass(TOMCAT_GROUP, globalHTTPstat);
		FastCompass specificPathCompass = null;
		if (TOMCAT_PATH_SWITCH) {

			/**
			 * record specific path, may be useless when there is MUCH illegal
			 * path.
			 */
			MetricName specificPathStat = new MetricName(TOMCAT_REQUEST_PATH, new HashMap<String, String>(2) {
				{
					put(TOMCAT_PATH, path);
				}
			}, MetricLevel.NORMAL);

			specificPathCompass = MetricManager.getFastCompass(TOMCAT_GROUP, specificPathStat);
		}

		// Integer.parseInt throws NumberFormatException on a non-numeric status. Example, with
		// TOMCAT_ERROR_CODE at 400: "302" gives 400 > 302, a SUCCESS, while "404" gives an ERROR.
		if (TOMCAT_ERROR_CODE > Integer.parseInt(httpStatus)) {
			globalHTTPCompass.record(ctx.span1, SUCCESS);
			// specificPathCompass is non-null only when the same switch was on above.
			if (TOMCAT_PATH_SWITCH) {
				specificPathCompass.record(ctx.span1, SUCCESS);
			}
			if(dpath_envStat != null){
				FastCompass qpsCompass = MetricManager.getFastCompass(TOMCAT_GROUP,dpath_envStat);
				qpsCompass.record(ctx.span1,SUCCESS);
			}
		} else {
			globalHTTPCompass.record(ctx.span1, ERROR);
			if (TOMCAT_PATH_SWITCH) {
				specificPathCompass.record(ctx.span1, ERROR);
			}
			if(dpath_envStat != null){
				FastCompass qpsCompass = MetricManager.getFastCompass(TOMCAT_GROUP,dpath_envStat);
				qpsCompass.record(ctx.span1,ERROR);
			}
		}
	}

}

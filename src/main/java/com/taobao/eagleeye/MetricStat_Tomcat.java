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

		if (httpStatus == null) {
			return;
		}

		String dpath_env = EagleEye.getUserData("dpath_env");

		String host = getHostFromPath(ctx.getTraceName()), url = getUrlFromPath(ctx.getTraceName());
		String tmpPath = host == null || url == null ? null : host + url;
		String path_w = tmpPath == null ? "illegal_path" : tmpPath;

		MetricName globalHTTPstat = new MetricName("middleware.tomcat.http.request", MetricLevel.MAJOR);
		MetricName dpath_envStat = null;
		if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
			dpath_envStat = new MetricName("middleware.tomcat.http.request", new HashMap<String, String>(4) {
				{
					put("dpath_env", dpath_env);
				}
			}, MetricLevel.MAJOR);
		}

		FastCompass globalHTTPCompass = MetricManager.getFastCompass("tomcat", globalHTTPstat);
		FastCompass specificPathCompass = null;
		if (TOMCAT_PATH_SWITCH) {

			/**
			 * record specific path, may be useless when there is MUCH illegal
			 * path.
			 */
			MetricName specificPathStat = new MetricName("middleware.tomcat.http.request.path", new HashMap<String, String>(2) {
				{
					put("path", path_w);
				}
			}, MetricLevel.NORMAL);

			specificPathCompass = MetricManager.getFastCompass("tomcat", specificPathStat);
		}

		if (400 > Integer.valueOf(httpStatus)) {
			globalHTTPCompass.record(ctx.span1, "success");
			if (TOMCAT_PATH_SWITCH) {
				specificPathCompass.record(ctx.span1, "success");
			}
			if(dpath_envStat != null){
				FastCompass qpsCompass = MetricManager.getFastCompass(TOMCAT_GROUP,dpath_envStat);
				qpsCompass.record(ctx.span1,"success");
			}
		} else {
			globalHTTPCompass.record(ctx.span1, "error");
			if (TOMCAT_PATH_SWITCH) {
				specificPathCompass.record(ctx.span1, "error");
			}
			if(dpath_envStat != null){
				FastCompass qpsCompass = MetricManager.getFastCompass(TOMCAT_GROUP,dpath_envStat);
				qpsCompass.record(ctx.span1,"error");
			}
		}
	}

}

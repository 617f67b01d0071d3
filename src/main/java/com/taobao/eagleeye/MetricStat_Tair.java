package com.taobao.eagleeye;

import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;

import java.util.HashMap;

/**
 * | cell/ <num> | service/ <method> | method/ <groupname> | result/ <succ |
 * error/"notexist" > | rt | | | | | | tair home [num] | get/mget/remove | groupName |
 * succ | rt | | | | | |
 */
class MetricStat_Tair extends MetricStatFunc {

	@Override
	public void reportMetrics(AbstractContext ctx) {

		String method = ctx.getServiceName();
		String group = ctx.getMethodName() == null ? "tair_group_null" : ctx.getMethodName();
		String result = ctx.getResultCode();
		final String dpath_env = EagleEye.getUserData("dpath_env");

		MetricName measurementNameTotal = null;
		MetricName measurementNameGroup = null;
		MetricName dpath_envStat = null;

		if (TAIR_READ_CODE.contains(method)) {

			measurementNameTotal = new MetricName("middleware.tair.read", MetricLevel.MAJOR);
			measurementNameGroup = new MetricName("middleware.tair.read.group", new HashMap<String, String>(2) {
				{
					put("group", group);
				}
			}, MetricLevel.NORMAL);
			if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
				dpath_envStat = new MetricName("middleware.tair.read", new HashMap<String, String>(4) {
					{
						put("dpath_env", dpath_env);
					}
				}, MetricLevel.MAJOR);
			}
			
			// record total,group
			FastCompass totalCompass = MetricManager.getFastCompass("tair", measurementNameTotal);
			FastCompass groupCompass = MetricManager.getFastCompass("tair", measurementNameGroup);
			
			if (TAIR_OK_CODE_SET.contains(result)) {
				totalCompass.record(ctx.span1, "hit");
				groupCompass.record(ctx.span1, "hit");
				if(dpath_envStat != null){
					FastCompass qpsCompass = MetricManager.getFastCompass("tair",dpath_envStat);
					qpsCompass.record(ctx.span1,"hit");
				}
				
			} else if (TAIR_SUCCESS_CODE_SET.contains(result)) {
				totalCompass.record(ctx.span1, "success");
				groupCompass.record(ctx.span1, "success");
				if(dpath_envStat != null){
					FastCompass qpsCompass = MetricManager.getFastCompass("tair",dpath_envStat);
					qpsCompass.record(ctx.span1,"success");
				}
			} else {
				totalCompass.record(ctx.span1, "error");
				groupCompass.record(ctx.span1, "error");
				if(dpath_envStat != null){
					FastCompass qpsCompass = MetricManager.getFastCompass("tair",dpath_envStat);
					qpsCompass.record(ctx.span1,"error");
				}
			}

		} else if (TAIR_WRITE_CODE.contains(method)) {

			measurementNameTotal = new MetricName("middleware.tair.write", MetricLevel.MAJOR);
			measurementNameGroup = new MetricName("middleware.tair.write.group", new HashMap<String, String>(2) {
				{
					put("group", group);
				}
			}, MetricLevel.NORMAL);
			if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
				dpath_envStat = new MetricName("middleware.tair.write", new HashMap<String, String>(4) {
					{
						put("dpath_env", dpath_env);
					}
				}, MetricLevel.MAJOR);
			}

			// record total,group
			FastCompass totalCompass = MetricManager.getFastCompass("tair", measurementNameTotal);
			FastCompass groupCompass = MetricManager.getFastCompass("tair", measurementNameGroup);
			
			if (TAIR_OK_CODE_SET.contains(result) || TAIR_SUCCESS_CODE_SET.contains(result)) {
				totalCompass.record(ctx.span1, "success");
				groupCompass.record(ctx.span1, "success");
				if(dpath_envStat != null){
					FastCompass qpsCompass = MetricManager.getFastCompass("tair",dpath_envStat);
					qpsCompass.record(ctx.span1,"success");
				}
			} else {
				totalCompass.record(ctx.span1, "error");
				groupCompass.record(ctx.span1, "error");
				if(dpath_envStat != null){
					FastCompass qpsCompass = MetricManager.getFastCompass("tair",dpath_envStat);
					qpsCompass.record(ctx.span1,"error");
				}
			}
		}

	}

}

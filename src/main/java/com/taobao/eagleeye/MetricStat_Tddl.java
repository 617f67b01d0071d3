package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

import java.util.HashMap;

/**
 * | cell/ <num> | service/ <sqltype:tableName:...> |
 * method/ <"QUERY/INSERT/UPDATE/DELETE"> | result/ <"suc" or
 * "fail"> | rt | | | | | | tddl home [num] | tddl.sql | sqltype | suc | rt | | | |
 * | |
 */
class MetricStat_Tddl extends MetricStatFunc {
	@Override
	public void reportMetrics(final AbstractContext ctx) {

		String method = ctx.getServiceName();
		String sqlType = ctx.getMethodName();
		String dpath_env = EagleEye.getUserData("dpath_env");

		if (EagleEyeCoreUtils.isNotBlank(method)) {
			String[] split = method.split(":");
			if (split.length >= 2) {
				
				MetricName tddlReadMetricName = null;
				MetricName tddlWriteMetricName = null;
				
				final String tableName = ctx.getMethodName() == null ? "tddl_table_null" : split[1];

				if ("QUERY".equals(sqlType)) {

					tddlReadMetricName = new MetricName("middleware.tddl.read", MetricLevel.MAJOR);
					MetricName tddlReadTableMetricName = new MetricName("middleware.tddl.read.table", new HashMap<String, String>(2) {
						{
							put("table", tableName);
						}
					}, MetricLevel.NORMAL);
					
					MetricName dpathStat = null;
					if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
						dpathStat = new MetricName("middleware.tddl.read", new HashMap<String, String>(4) {
							{
								put("dpath_env", dpath_env);
							}
						}, MetricLevel.MAJOR);
					}
					
					
					setCompassQuantity(ctx, "tddl", "00", tddlReadMetricName, tddlReadTableMetricName, dpathStat);

				} else if ("INSERT".equals(sqlType) || "UPDATE".equals(sqlType) || "DELETE".equals(sqlType)) {

					tddlWriteMetricName = new MetricName("middleware.tddl.write", MetricLevel.MAJOR);
					MetricName tddlWriteTableMetricName = new MetricName("middleware.tddl.write.table", new HashMap<String, String>(2) {
						{
							put("table", tableName);
						}
					}, MetricLevel.NORMAL);
					
					MetricName dpathStat = null;
					if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
						dpathStat = new MetricName("middleware.tddl.write", new HashMap<String, String>(4) {
							{
								put("dpath_env", dpath_env);
							}
						}, MetricLevel.MAJOR);
					}
					
					
					setCompassQuantity(ctx, "tddl", "00", tddlWriteMetricName, tddlWriteTableMetricName, dpathStat);
				}
			} else {
				if ("QUERY".equals(sqlType)) {
					
					MetricName tddlReadMetricName = new MetricName("middleware.tddl.read", MetricLevel.MAJOR);
					
					MetricName dpathStat = null;
					if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
						dpathStat = new MetricName("middleware.tddl.read", new HashMap<String, String>(4) {
							{
								put("dpath_env", dpath_env);
							}
						}, MetricLevel.MAJOR);
					}
					setCompassQuantity(ctx, "tddl", "00", tddlReadMetricName, dpathStat);

				} else if ("INSERT".equals(sqlType) || "UPDATE".equals(sqlType) || "DELETE".equals(sqlType)) {
					
					MetricName tddlWriteMetricName = new MetricName("middleware.tddl.write", MetricLevel.MAJOR);
					
					MetricName dpathStat = null;
					if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
						dpathStat = new MetricName("middleware.tddl.write", new HashMap<String, String>(4) {
							{
								put("dpath_env", dpath_env);
							}
						}, MetricLevel.MAJOR);
					}
					
					setCompassQuantity(ctx, "tddl", "00", tddlWriteMetricName, dpathStat);
				}
			}

		}
	}
}

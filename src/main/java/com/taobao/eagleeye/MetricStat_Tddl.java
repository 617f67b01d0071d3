/*
 * Counts TDDL SQL executions as read or write compass metrics under TDDL_GROUP. The method name
 * holds the SQL type. TDDL_QUERY maps to the read family; TDDL_INSERT, TDDL_UPDATE and TDDL_DELETE
 * map to the write family; any other type records nothing. When the service name splits into at
 * least two parts, its second part adds a per-table name. Otherwise only the total and optional
 * DPATH names are passed to setCompassQuantity, always with code "00".
 */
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
		String dpath_env = EagleEye.getUserData(DPATH);

		// A blank service name skips recording entirely, even when the SQL type is known.
		if (EagleEyeCoreUtils.isNotBlank(method)) {
			String[] split = method.split(TDDL_SERVICE_SPLIT);
			// Worked case: a service shaped as type, separator, table, separator, more splits into
			// three parts and takes this branch, with the table at index 1. A service without the
			// separator gives one part and goes to the else branch.
			if (split.length >= 2) {
				
				MetricName tddlReadMetricName = null;
				MetricName tddlWriteMetricName = null;
				
				// tableName and dpath_env are read inside anonymous HashMap subclasses, so both
				// must stay effectively final.
				final String tableName = ctx.getMethodName() == null ? TDDL_TABLE_NULL : split[1];

				if (TDDL_QUERY.equals(sqlType)) {

					tddlReadMetricName = new MetricName(TDDL_READ, MetricLevel.MAJOR);
					MetricName tddlReadTableMetricName = new MetricName(TDDL_READ_TABLE, new HashMap<String, String>(2) {
						{
							put(TDDL_TABLE, tableName);
						}
					}, MetricLevel.NORMAL);
					
					MetricName dpathStat = null;
					if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
						dpathStat = new MetricName(TDDL_READ, new HashMap<String, String>(4) {
							{
								put(DPATH, dpath_env);
							}
						}, MetricLevel.MAJOR);
					}
					
					
					setCompassQuantity(ctx, TDDL_GROUP, "00", tddlReadMetricName, tddlReadTableMetricName, dpathStat);

				} else if (TDDL_INSERT.equals(sqlType) || TDDL_UPDATE.equals(sqlType) || TDDL_DELETE.equals(sqlType)) {

					tddlWriteMetricName = new MetricName(TDDL_WRITE, MetricLevel.MAJOR);
					MetricName tddlWriteTableMetricName = new MetricName(TDDL_WRITE_TABLE, new HashMap<String, String>(2) {
						{
							put(TDDL_TABLE, tableName);
						}
					}, MetricLevel.NORMAL);
					
					MetricName dpathStat = null;
					if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
						dpathStat = new MetricName(TDDL_WRITE, new HashMap<String, String>(4) {
							{
								put(DPATH, dpath_env);
							}
						}, MetricLevel.MAJOR);
					}
					
					
					setCompassQuantity(ctx, TDDL_GROUP, "00", tddlWriteMetricName, tddlWriteTableMetricName, dpathStat);
				}
			} else {
				// Same classification as above but without a per-table name, because no table part
				// was found.
				if (TDDL_QUERY.equals(sqlType)) {
					
					MetricName tddlReadMetricName = new MetricName(TDDL_READ, MetricLevel.MAJOR);
					
					MetricName dpathStat = null;
					if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
						dpathStat = new MetricName(TDDL_READ, new HashMap<String, String>(4) {
							{
								put(DPATH, dpath_env);
							}
						}, MetricLevel.MAJOR);
					}
					setCompassQuantity(ctx, TDDL_GROUP, "00", tddlReadMetricName, dpathStat);

				} else if (TDDL_INSERT.equals(sqlType) || TDDL_UPDATE.equals(sqlType) || TDDL_DELETE.equals(sqlType)) {
					
					MetricName tddlWriteMetricName = new MetricName(TDDL_WRITE, MetricLevel.MAJOR);
					
					MetricName dpathStat = null;
					if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
						dpathStat = new MetricName(TDDL_WRITE, new HashMap<String, String>(4) {
							{
								put(DPATH, dpath_env);
							}
						}, MetricLevel.MAJOR);
					}
					
					setCompassQuantity(ctx, TDDL_GROUP, "00", tddlWriteMetricName, dpathStat);
				}
			}

		}
	}
}

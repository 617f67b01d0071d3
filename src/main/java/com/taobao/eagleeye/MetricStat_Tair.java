/*
 * Classifies a Tair cache call as a read or a write and records its span1 value into FastCompass
 * metrics under TAIR_GROUP. The service name is the operation, matched against TAIR_READ_CODE or
 * TAIR_WRITE_CODE. The method name is the cache group, replaced by TAIR_GROUP_NULL when null. Each
 * call feeds a total compass, a per-group compass and, when DPATH user data is set, a DPATH-tagged
 * compass, and the result code chooses HIT, SUCCESS or ERROR. An operation found in neither set
 * records nothing.
 */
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
		// group is captured by the anonymous HashMap subclasses below, so it must stay effectively
		// final.
		String group = ctx.getMethodName() == null ? TAIR_GROUP_NULL : ctx.getMethodName();
		String result = ctx.getResultCode();
		final String dpath_env = EagleEye.getUserData(DPATH);

		MetricName measurementNameTotal = null;
		MetricName measurementNameGroup = null;
		MetricName dpath_envStat = null;

		// Reads have three outcomes: a code in TAIR_OK_CODE_SET is a HIT, a code in
		// TAIR_SUCCESS_CODE_SET is a SUCCESS, and any other code is an ERROR.
		if (TAIR_READ_CODE.contains(method)) {

			measurementNameTotal = new MetricName(TAIR_READ, MetricLevel.MAJOR);
			measurementNameGroup = new MetricName(TAIR_READ_GROUP, new HashMap<String, String>(2) {
				{
					put(TAIR_GROUP_ID, group);
				}
			}, MetricLevel.NORMAL);
			if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
				dpath_envStat = new MetricName(TAIR_READ, new HashMap<String, String>(4) {
					{
						put(DPATH, dpath_env);
					}
				}, MetricLevel.MAJOR);
			}
			
			// record total,group
			FastCompass totalCompass = MetricManager.getFastCompass(TAIR_GROUP, measurementNameTotal);
			FastCompass groupCompass = MetricManager.getFastCompass(TAIR_GROUP, measurementNameGroup);
			
			// The OK set is tested before the success set, so a code present in both sets counts
			// as a HIT.
			if (TAIR_OK_CODE_SET.contains(result)) {
				totalCompass.record(ctx.span1, HIT);
				groupCompass.record(ctx.span1, HIT);
				if(dpath_envStat != null){
					// The DPATH compass is looked up only when its name was built, that is, when
					// the DPATH user data was not blank.
					FastCompass qpsCompass = MetricManager.getFastCompass(TAIR_GROUP,dpath_envStat);
					qpsCompass.record(ctx.span1,HIT);
				}
				
			} else if (TAIR_SUCCESS_CODE_SET.contains(result)) {
				totalCompass.record(ctx.span1, SUCCESS);
				groupCompass.record(ctx.span1, SUCCESS);
				if(dpath_envStat != null){
					FastCompass qpsCompass = MetricManager.getFastCompass(TAIR_GROUP,dpath_envStat);
					qpsCompass.record(ctx.span1,SUCCESS);
				}
			} else {
				totalCompass.record(ctx.span1, ERROR);
				groupCompass.record(ctx.span1, ERROR);
				if(dpath_envStat != null){
					FastCompass qpsCompass = MetricManager.getFastCompass(TAIR_GROUP,dpath_envStat);
					qpsCompass.record(ctx.span1,ERROR);
				}
			}

		} else if (TAIR_WRITE_CODE.contains(method)) {

			measurementNameTotal = new MetricName(TAIR_WRITE, MetricLevel.MAJOR);
			measurementNameGroup = new MetricName(TAIR_WRITE_GROUP, new HashMap<String, String>(2) {
				{
					put(TAIR_GROUP_ID, group);
				}
			}, MetricLevel.NORMAL);
			if (EagleEyeCoreUtils.isNotBlank(dpath_env)) {
				dpath_envStat = new MetricName(TAIR_WRITE, new HashMap<String, String>(4) {
					{
						put(DPATH, dpath_env);
					}
				}, MetricLevel.MAJOR);
			}

			// record total,group
			FastCompass totalCompass = MetricManager.getFastCompass(TAIR_GROUP, measurementNameTotal);
			FastCompass groupCompass = MetricManager.getFastCompass(TAIR_GROUP, measurementNameGroup);
			
			// Writes have no HIT outcome: a code in either the OK set or the success set counts as
			// SUCCESS, and every other code counts as ERROR.
			if (TAIR_OK_CODE_SET.contains(result) || TAIR_SUCCESS_CODE_SET.contains(result)) {
				totalCompass.record(ctx.span1, SUCCESS);
				groupCompass.record(ctx.span1, SUCCESS);
				if(dpath_envStat != null){
					FastCompass qpsCompass = MetricManager.getFastCompass(TAIR_GROUP,dpath_envStat);
					qpsCompass.record(ctx.span1,SUCCESS);
				}
			} else {
				totalCompass.record(ctx.span1, ERROR);
				groupCompass.record(ctx.span1, ERROR);
				if(dpath_envStat != null){
					FastCompass qpsCompass = MetricManager.getFastCompass(TAIR_GROUP,dpath_envStat);
					qpsCompass.record(ctx.span1,ERROR);
				}
			}
		}

	}

}

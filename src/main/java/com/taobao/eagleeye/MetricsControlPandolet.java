/*
 * Exposes runtime controls over the metrics reporters as Pandora pandolet services. Each service
 * method gets either the binary (struct) reporter or the file reporter from StatMetrics' static
 * getters, applies one setting to it and returns true. When that reporter is null, the method
 * changes nothing and returns false. The methods keep no state of their own and need no call
 * order.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.common.CollectLevel;
import com.alibaba.metrics.reporter.bin.StructMetricManagerReporter;
import com.alibaba.metrics.reporter.file.FileMetricManagerReporter;
import com.taobao.pandora.pandolet.annotation.Parameter;
import com.taobao.pandora.pandolet.annotation.Service;
import com.taobao.pandora.pandolet.domain.PandoletSupport;

import java.util.concurrent.TimeUnit;

public class MetricsControlPandolet extends PandoletSupport {

	@Service
	public boolean setEnableMetricsFileReporter(@Parameter(name = "enable")boolean enable) {
		// The write-to-file switch is set on the binary reporter, not on the file reporter.
		StructMetricManagerReporter binReporter = StatMetrics.getBinReporter();
		if (binReporter == null) return false;
		binReporter.setWriteMetricToFile(enable);
		return true;
	}
	
	@Service
	public boolean setEnableBinReporter(@Parameter(name = "enable")boolean enable) {
		StructMetricManagerReporter binReporter = StatMetrics.getBinReporter();
		if (binReporter == null) return false;
		if(enable) {
			binReporter.resumption();
		} else {
			binReporter.suspension();
		}
		return true;
	}
	
	@Service
	public boolean rescheduleFileReporter(@Parameter(name = "interval")int interval) {
		FileMetricManagerReporter fileReporter = StatMetrics.getFileReporter();
		if (fileReporter == null) return false;
		// The interval is read as seconds, so an input of 30 reschedules file reporting every 30
		// seconds.
		fileReporter.reschedule(interval, TimeUnit.SECONDS);
		return true;
	}
	
	@Service
	public boolean rescheduleBinReporter(@Parameter(name = "interval")int interval) {
		StructMetricManagerReporter binReporter = StatMetrics.getBinReporter();
		if (binReporter == null) return false;
		binReporter.reschedule(interval, TimeUnit.SECONDS);
		return true;
	}
	
	@Service
	public boolean setCollectLevel(@Parameter(name = "level")String level) {
		FileMetricManagerReporter fileReporter = StatMetrics.getFileReporter();
		if (fileReporter == null) return false;
		try {
			// valueOf needs the exact constant name, case included. An unknown name throws
			// IllegalArgumentException, which is caught below, so the caller gets false and the
			// level stays as it was.
			CollectLevel collectLevel = CollectLevel.valueOf(level);
			fileReporter.setCollectLevel(collectLevel);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	
	@Service
	public boolean setAdvancedMetricsReport(@Parameter(name = "enable") boolean enable) {
		StructMetricManagerReporter binReporter = StatMetrics.getBinReporter();
		if (binReporter == null) return false;
		binReporter.setAdvancedMetricsReport(enable);
		return true;
	}

	@Override
	public String getName() {
		return "MetricsControl";
	}

}

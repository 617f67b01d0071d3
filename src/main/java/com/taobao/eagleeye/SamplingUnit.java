/*
 * Decides, per trace name, whether an invocation is sampled, aiming at about a target number of
 * samples per minute. The constructor starts a thread that spends two minutes in detect mode,
 * where calls are only counted and never sampled, then derives the interval. After that,
 * shouldSample picks every interval-th call and re-derives the interval after each 32 samples. The
 * counters and the period start are shared between caller threads and that detect thread.
 */
package com.taobao.eagleeye;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class SamplingUnit {

	static final int DEFAULT_SAMPLE_RATE = 10; // 默认采样率为每分钟有几次采样

	private volatile boolean isDetectMode = true; 
	volatile int sampleInterval = 0; 
	private final String traceName;
	private final int target_sample_rate; 

	private long periodBegin; 

	private AtomicInteger invokeCount = new AtomicInteger(0);
	private AtomicInteger sampleCount = new AtomicInteger(0);

	SamplingUnit(String _traceName) {
		this(_traceName, DEFAULT_SAMPLE_RATE);
	}

	SamplingUnit(String _traceName, int _TARGET_SAMPLE_RATE_PER_MINUTE) {
		traceName = _traceName;
		if (_TARGET_SAMPLE_RATE_PER_MINUTE <= 0) {
			target_sample_rate = DEFAULT_SAMPLE_RATE;
		} else {
			// Rates above the default are capped, so 25 becomes 10 and 5 stays 5.
			target_sample_rate = Math.min(DEFAULT_SAMPLE_RATE,
					_TARGET_SAMPLE_RATE_PER_MINUTE); 
		}

		new Thread(new Runnable() { 
					@Override
					public void run() {
						try {
							periodBegin = System.nanoTime();
							LogRecord.log4jLogger
									.info("#Entering detect mode for [" + traceName + "]...");
							Thread.sleep(TimeUnit.MINUTES.toMillis(2));
							calculateIntervalAtEnd();
							isDetectMode = false;
							LogRecord.log4jLogger
									.info("#Leaving detect mode for [" + traceName + "]");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
	}

	public boolean shouldSample() {
		if (isDetectMode) {
			invokeCount.incrementAndGet();
			return false;
		} else if (invokeCount.incrementAndGet() % sampleInterval != 0) { 
			return false;
		} else {
			// Each 32 samples close a period: the interval is recomputed from that period's call
			// rate and the counters restart.
			if (sampleCount.incrementAndGet() == 32) {
				calculateIntervalAtEnd();
			}
			return true;
		}

	}

	void calculateIntervalAtEnd() {
		double periodMinutes = (System.nanoTime() - periodBegin) * 1.0
				/ TimeUnit.MINUTES.toNanos(1); 

		// Calls per minute divided by the target rate: 6000 calls in 2 min at rate 10 gives
		// 3000/10 = 300. Fewer than 10 calls per minute truncates to 0, which is raised to 1.
		sampleInterval = (int) ((invokeCount.get() / periodMinutes) / target_sample_rate); // 周期内调用总数除总间隔，得到真实的目标采样Interval
		if (sampleInterval == 0) {
			sampleInterval = 1;
		}

		StringBuilder sb = new StringBuilder("#End of sampling period [" + traceName + "]: ");
		sb.append("period=").append(periodMinutes).append("min, ");
		sb.append("samplingRate=").append(sampleCount.get() / periodMinutes).append("/min, "); 
		sb.append("adjustedSamplingInterval=").append(sampleInterval); 
		LogRecord.log4jLogger.info(sb.toString());

		invokeCount.set(0); 
		sampleCount.set(0);
		periodBegin = System.nanoTime(); 
	}

}

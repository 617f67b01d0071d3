/*
 * Routes sampling decisions by trace name to a SamplingUnit, falls back to a shared default unit,
 * and samples everything while the all-sample flag is set. A daemon timer re-reads a properties
 * file under the user's home directory every minute once its modification time has advanced. On
 * such a reload it replaces the flag, the default unit and the whole unit map by swapping
 * references rather than editing the map in place. Each rebuilt unit restarts its own two-minute
 * detect phase, during which it samples nothing.
 */
package com.taobao.eagleeye;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

class SamplingUtil {

	static volatile boolean isAllSample = false;

	private static volatile SamplingUnit DEFAULT_SAMPLE_UNIT = new SamplingUnit(
			"DEFAULT"); 

	private static volatile Map<String, SamplingUnit> sampleUnits = new HashMap<String, SamplingUnit>();

	static {
		Timer timer = new Timer("com.taobao.eagleeye.configThread", true); 
		timer.scheduleAtFixedRate(new DynamicConfigureSamplingTask(),
				TimeUnit.MINUTES.toMillis(1), TimeUnit.MINUTES.toMillis(1));
	}

	static boolean shouldSample(String traceName) {
		if (isAllSample) {
			return true;
		}

		SamplingUnit unit = sampleUnits.get(traceName);
		if (unit == null)
			unit = DEFAULT_SAMPLE_UNIT;

		return unit.shouldSample();
	}

	static int sampleInterval(String traceName) {
		SamplingUnit unit = sampleUnits.get(traceName);
		if (unit == null)
			unit = DEFAULT_SAMPLE_UNIT;

		return unit.sampleInterval;
	}

	private static class DynamicConfigureSamplingTask extends TimerTask {
		long lastModified = -1;
		File configFile;

		@Override
		public void run() {
			try {
				if (null == configFile || !configFile.exists()) {
					configFile = new File(System.getProperty("user.home") + "/.eagleeye/eagleeye.config");
					if (!configFile.exists())
						return;
				}

				// Only a file modified since the last load is read. lastModified is updated before
				// parsing, so a file that fails to parse is not retried until it changes again.
				if (configFile.lastModified() <= lastModified)
					return;

				lastModified = configFile.lastModified();
				Properties properties = new Properties();
				try (FileInputStream in = new FileInputStream(configFile)) {
					properties.load(in);
				}
				// With isAllSample=true the existing units are left untouched and only the flag
				// changes.
				if ("true".equalsIgnoreCase(properties.getProperty("isAllSample"))) {
					isAllSample = true;
				} else {
					properties.remove("isAllSample");
					Map<String, SamplingUnit> newSampleUnits = new HashMap<String, SamplingUnit>();
					SamplingUnit newDefaultUnit = DEFAULT_SAMPLE_UNIT;
					for (Map.Entry<Object, Object> entry : properties.entrySet()) {
						String traceName = (String) entry.getKey();
						// Each remaining key is a trace name and its value a per-minute rate. A
						// non-numeric value throws, which abandons the whole reload and keeps the
						// previous units.
						int sampleRate = Integer.parseInt((String) entry.getValue());

						SamplingUnit unit = new SamplingUnit(traceName, sampleRate);
						if (traceName.equalsIgnoreCase("DEFAULT")) {
							// A DEFAULT key replaces the fallback unit; without it the current
							// default is kept.
							newDefaultUnit = unit;
						} else
							newSampleUnits.put(traceName, unit);
					}
					DEFAULT_SAMPLE_UNIT = newDefaultUnit;
					sampleUnits = newSampleUnits;
					isAllSample = false;
				}
			} catch (Exception e) {
				EagleEye.selfLog("[WARN] Fail to load the sampling config " + configFile + ", it is left as it was", e);
			}
		}

	}

	/**
	 * test
	 * 
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(System.getProperty("user.home"));
		// Manual check that drives the default path once a second, forever.
		while (true) {
			shouldSample("abc");
			Thread.sleep(1000L);
		}

	}
}

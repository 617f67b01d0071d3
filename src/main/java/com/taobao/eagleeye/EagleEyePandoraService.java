/*
 * Hooks EagleEye into the Pandora lifecycle. init reads a properties file named by a system
 * property, initializes EagleEye and metrics from it, then registers pandolet gauges and
 * online-code class loaders, each in its own try so a failure is only logged. start launches a
 * thread that later loads and calls a bootstrap class through the business class loader. stop
 * interrupts that thread and then shuts EagleEye down.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.integrate.ConfigFields;
import com.alibaba.metrics.integrate.LoggerProvider;
import com.alibaba.metrics.integrate.MetricsIntegrateUtils;
import com.alibaba.metrics.pandolet.PandoletGauge;
import com.taobao.pandora.api.domain.Module;
import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.PandoraService;
import com.taobao.pandora.api.service.loader.ClassLoaderService;
import com.taobao.pandora.api.service.registry.RegistryService;
import com.taobao.pandora.api.service.registry.ServiceReference;
import com.taobao.pandora.common.exception.PandoraException;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.service.PandoletService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EagleEyePandoraService implements PandoraService {
	private static final String EAGLE_EYE_EXTRA_BOOT_STRAP = "com.taobao.eagleeye.EagleEyeExtraBootStrap";
	/**
	 * Written by start and read by stop, which may run on different threads, hence volatile; it
	 * stays null if start never ran.
	 */
	private volatile Thread loadAgentThread;

	public void init(Context context) throws PandoraException {
		LoggerProvider.initLogger();
		final String confFile = System.getProperty(ConfigFields.CONFIG_FILE_NAME);
		final Properties config = MetricsIntegrateUtils.parsePropertiesFromFile(confFile);
		EagleEye.init(config);
		MetricsIntegrateUtils.registerAllMetrics(config);

		try {
			registerMetricsFromPandolets(context);
		} catch (Exception e) {
			EagleEye.selfLog("[ERROR Register metrics from pandolets failed!]");
		}

		try {
			OnlineCodeViewer.getSingleton().initClassLoaders(context);
		} catch (Exception e) {
			EagleEye.selfLog("[ERROR] Init OnlineCode classloader failed.");
		}

		EagleEye.selfLog("[INFO] EagleEyePandoraService is initialized successfully");
	}

	public void start(Context context) throws PandoraException {

		ClassLoader bizClassLoader = context.getService(ClassLoaderService.class).getBizClassLoader();
		EagleEye.selfLog("ClassLoader bizClassLoader:" + bizClassLoader);

		// The wait and retries run here, off the Pandora start thread, so start returns at once.
		loadAgentThread = new Thread(new LoadAgentHandler(bizClassLoader));
		loadAgentThread.start();
	}

	public void stop(Context context) throws PandoraException {
		if (loadAgentThread != null) {
			loadAgentThread.interrupt(); // stopped before the application was up: attach no agent
		}
		EagleEye.shutdown();
	}

	public String getName() {
		return "EagleEyePandoraService";
	}

	/**
	 * Each guard returns quietly when a service or reference is absent, so no gauges are
	 * registered. For every module and pandolet, each metric-method entry becomes a PandoletGauge
	 * registered under the module name, with the entry key as metric name and the value passed to
	 * the gauge.
	 */
	private void registerMetricsFromPandolets(Context context) {
		if (context == null) {
			return;
		}
		RegistryService service = context.getService(RegistryService.class);
		if (service == null) {
			return;
		}
		ServiceReference<PandoletService> reference = service.findServiceReference(PandoletService.class);
		if (reference == null) {
			return;
		}
		PandoletService pandoletService = reference.getService();
		if (pandoletService == null) {
			return;
		}
		List<Module> modules = context.getModules();
		for (Module module : modules) {
			List<Pandolet> pandolets = pandoletService.findPandolets(module.getName());
			for (Pandolet pandolet : pandolets) {
				Map<String, String> metrics = pandolet.getMetricMethods();
				if (metrics.isEmpty()) {
					continue;
				}
				List<Map.Entry<String, String>> metricsList = new ArrayList<Map.Entry<String, String>>(metrics.entrySet());
				for (Map.Entry<String, String> entry : metricsList) {
					PandoletGauge gauge = new PandoletGauge(pandoletService , pandolet , entry.getValue());
					MetricManager.register(module.getName(), MetricName.build(entry.getKey()), gauge);
					EagleEye.selfLog("Register PandoletGauge success: " + entry.getKey());
				}
			}
		}
	}

	class LoadAgentHandler implements Runnable {
		private ClassLoader bizClassLoader;

		public LoadAgentHandler(ClassLoader bizClassLoader) {
			this.bizClassLoader = bizClassLoader;
		}

		@Override
		public void run() {
			try {
				// First attempt waits 120000 ms (two minutes); an interrupt from stop during this
				// wait ends the thread with no attempt.
				Thread.sleep(120000);
			} catch (InterruptedException e1) {
				return;
			}

			final long startTime = System.currentTimeMillis();
			while (true) {
				try {

					long currentTime = System.currentTimeMillis();
					// Retries every 5000 ms until more than 60000 ms have passed since the first
					// try: attempts at about 0, 5, …, 60 s (13 at most), then it gives up at 65 s.
					if (currentTime - startTime > 1 * 60000L) {
						EagleEye.selfLog("Application or pandora hasn't finished starting....ignore agent attach...");
						break;
					}

					EagleEye.selfLog("LoadAgentHandler running");
					Class<?> extStartClass = null;
					try {
						// initialize=true runs the class's static initializer in the business
						// loader; if the class isn't visible yet, the Throwable catch logs it and
						// the loop retries.
						extStartClass = Class.forName(EAGLE_EYE_EXTRA_BOOT_STRAP, true, bizClassLoader);
						EagleEye.selfLog("Class extStartClass:" + extStartClass);
						if (extStartClass != null) {
							Method initMethod = extStartClass.getMethod("onStartup");
							// onStartup is called with a null receiver, so it must be static;
							// after one successful call the thread ends.
							initMethod.invoke(null);
							return;
						} else {
							EagleEye.selfLog("Class extStartClass :" + extStartClass);
						}
					} catch (InvocationTargetException ex) { // onStartup ran and failed: not again
						EagleEye.selfLog("[ERROR] " + EAGLE_EYE_EXTRA_BOOT_STRAP + ".onStartup failed", ex.getCause());
						return;
					} catch (Throwable ex) {
						EagleEye.selfLog("[WARN] Fail to start " + EAGLE_EYE_EXTRA_BOOT_STRAP + ": " + ex);
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						return;
					}
				} catch (Throwable t) {
					EagleEye.selfLog("bizClassLoader:", t);
				}
			}
		}
	}

}

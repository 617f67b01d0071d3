/*
 * Writes trace and RPC events as pipe-separated lines to a log4j logger. Each entry point stamps
 * the current time and host address, adds a numeric event code from 1 to 5, and passes its
 * arguments to recordLog. The static initializer resolves the host address and sets up log4j
 * before any event can be logged.
 */
package com.taobao.eagleeye;

import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

class LogRecord {

	private static final String hostIP;
	static {
		String tmp_ip = null;
		try {
			tmp_ip = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			// A failed host lookup fails class initialization, so no event can be recorded.
			throw new RuntimeException(e);
		} finally {
			hostIP = tmp_ip;
		}
		initLog4j();
	}

	static void startTrace(String traceId, String traceName) {
		recordLog(System.currentTimeMillis(), hostIP, traceId, 1, traceName,
				SamplingUtil.sampleInterval(traceName)); 
	}

	static void endTrace(String traceId) {
		recordLog(System.currentTimeMillis(), hostIP, traceId, 2); 
	}

	static void startRPC(String traceId, String rpcId, String srvName,
			String methodName) {
		recordLog(System.currentTimeMillis(), hostIP, traceId, 3, rpcId,
				srvName, methodName); 
	}

	static void endRPC(String traceId, String rpcId) {
		recordLog(System.currentTimeMillis(), hostIP, traceId, 4, rpcId); 
	}

	static void annotateRPC(String traceId, String rpcId, String tagName) {
		recordLog(System.currentTimeMillis(), hostIP, traceId, 5, rpcId,
				tagName); 
	}

	static Logger log4jLogger;

	private static void recordLog(Object... params) {
		StringBuilder sb = new StringBuilder(); 
		for (Object param : params) {
			sb.append(param).append("|"); 
		}
		// Drops the trailing separator, so (t, ip, id, 2) becomes "t|ip|id|2".
		sb.deleteCharAt(sb.length() - 1);
		log4jLogger.info(sb.toString());
	}

	static void initLog4j() {
		ClassLoader oldTCL = Thread.currentThread().getContextClassLoader();
		try {
			// log4j loads classes through EagleEye's class loader during configuration, and the
			// finally block restores the caller's loader.
			Thread.currentThread().setContextClassLoader(
					EagleEye.class.getClassLoader());
			// Set before configure so that the configuration can use this property.
			System.setProperty("EAGLEEYE.LOG.DIR", EagleEye.EAGLEEYE_LOG_DIR);
			DOMConfigurator.configure(LogRecord.class
					.getResource("/eagleeye.log4j.xml")); 
			log4jLogger = Logger.getLogger(LogRecord.class);
		} finally {
			Thread.currentThread().setContextClassLoader(oldTCL);
		}
	}
}

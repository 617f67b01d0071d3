/*
 * Runs a small line-based command script from the eagleeye_config file in the EagleEye log
 * directory, so an operator can change switches, listeners and sampling at run time or dump state
 * into the self log. processConfig checks a disable flag, the file size and a changed modification
 * time, then reads all lines and hands them to processCommond one command at a time. Commands and
 * their arguments share one iterator, so each command pulls as many of the following non-blank,
 * non-# lines as it needs through readLine0. The only state kept between calls is the last
 * processed modification time and the disable flag.
 */
package com.taobao.eagleeye;

import com.alibaba.apm.elog.config.ELogConfigHandler;
import com.alibaba.apm.jstackplus.config.JStackPlusConfigHandler;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class EagleEyeConfigScript {

  /**
   * Read once at class initialisation from the system property; any value other than "true" (case
   * ignored), including an unset property, leaves the script enabled. setDisabledConfigScript can
   * change it later.
   */
  private static boolean   disabledConfigScript = "true".equalsIgnoreCase(EagleEyeCoreUtils.getSystemProperty("EAGLEEYE.DISABLE.CONFIG.SCRIPT"));
  /**
   * Modification time of the last processed file; 0 means none has been processed yet, so the
   * first readable file with a real timestamp is run.
   */
  private static long      configFile_lastModified = 0L;

  /**
   * Each call does nothing unless the file's timestamp differs from the one recorded at the last
   * run, so calling it repeatedly re-runs a script only after the file is edited.
   */
  final static void processConfig() {
    if (disabledConfigScript) {
      return;
    }
    File configFile = new File(EagleEye.EAGLEEYE_LOG_DIR + "eagleeye_config");
    final long len = configFile.length();
    // Only files of 1 to 10239 bytes are run; a missing file reports length 0 and is skipped here,
    // as is a file of 10240 bytes or more.
    if (len <= 0L || len >= 10 * 1024/* 10K */) {
      // Ignore
      return;
    }
    // The timestamp is recorded before the lines are read, so a file that then fails to read, or
    // whose commands fail, is not retried until it is modified again.
    if (configFile.lastModified() != configFile_lastModified) {
      EagleEye.selfLog("[DEBUG] Processing config script...");
      configFile_lastModified = configFile.lastModified();
    } else {
      return;
    }
    List<String> lines = EagleEyeCoreUtils.readLinesFromFile(configFile);
    if (lines == null) {
      return;
    }
    String command;
    Iterator<String> it = lines.iterator();
    try {
      // The loop ends when readLine0 finds no further command line. An exception from any command
      // aborts the rest of the script, but it is logged rather than thrown.
      while ((command = readLine0(it)) != null) {
        processCommond(command, it);
      }
    } catch (Exception ex) {
      EagleEye.selfLog("[ERROR] Fail to process config script, the commands after the failing one are skipped", ex);
    }
    EagleEye.selfLog("[DEBUG] End config script");
  }

  /**
   * Dispatches on the exact, case-sensitive command text. Argument-taking commands read their
   * arguments from the same iterator, and a missing argument arrives as null. An unknown command
   * reads no argument, so the lines "foo" then "true" are both logged as unknown commands.
   */
  private static void processCommond(String command, Iterator<String> it) {
    if ("addListener".equals(command)) {
      String name = readLine0(it);
      String source = readLine0(it);
      EagleEye.selfLog("[DEBUG] Config addListener, name=" + name + ", source=" + source);
      EagleEyeContextListenerController.addListener(name, source);
    } else if ("addBuiltInListener".equals(command)) {
      String className = readLine0(it);
      EagleEye.selfLog("[DEBUG] Config addBuiltInListener, className=" + className);
      EagleEyeContextListenerController.addBuiltInListener(className);
    } else if ("removeListener".equals(command)) {
      String name = readLine0(it);
      EagleEye.selfLog("[DEBUG] Config removeListener, name=" + name);
      EagleEyeContextListenerController.removeListener(name);
    } else if ("listListeners".equals(command)) {
      EagleEye.selfLog("[DEBUG] Config listListeners: ");
      List<EagleEyeContextListener> listeners = EagleEyeContextListenerController.getListeners();
      int i = 0;
      for (EagleEyeContextListener listener : listeners) {
        EagleEye.selfLog("[DEBUG] listener[" + ++i + "] " + listener.getClass().getSimpleName()
            + ", priority=" + listener.getPriority() + ", source=" + listener.getSource());
      }
    } else if ("listStatLoggers".equals(command)) {
      EagleEye.selfLog("[DEBUG] Config listStatLoggers: ");
      Map<String, StatLogger> map = StatLogController.getAllStatLoggers();
      int i = 0;
      for (StatLogger statLogger : map.values()) {
        EagleEye.selfLog("[DEBUG] statLogger[" + ++i + "] " //
          + statLogger.getLoggerName() + //
          ", outputLocation=" + statLogger.getAppender().getOutputLocation() + //
          ", interval=" + statLogger.getIntervalMillis() + "ms" + //
          ", keyDelimiter=" + statLogger.getKeyDelimiter() + //
          ", entryDelimiter=" + statLogger.getEntryDelimiter() + //
          ", valueDelimiter=" + statLogger.getValueDelimiter());
      }
    } else if ("listTraceLoggers".equals(command)) {
      EagleEye.selfLog("[DEBUG] Config listTraceLoggers: ");
      Map<String, TraceLogger> map = TraceLogController.getAllTraceLoggers();
      int i = 0;
      for (TraceLogger traceLogger : map.values()) {
        EagleEye.selfLog("[DEBUG] traceLogger[" + ++i + "] " //
          + traceLogger.getLoggerName() + //
          ", outputLocation=" + traceLogger.getAppender().getOutputLocation());
      }
    } else if ("outputIndexes".equals(command)) {
      EagleEye.selfLog("[DEBUG] Config outputIndexes to eagleeye.log");
      // Re-emits each stored index entry through EagleEye.index, passing the value before the key.
      for (Map.Entry<String, String> entry : EagleEye.indexes.entrySet()) {
        EagleEye.index(9, entry.getValue(), entry.getKey());
      }
    } else if ("setEnableRecordQps".equals(command)) {
      // If parseBooleanQuietly cannot turn the text into a Boolean it gives null, and the command
      // is skipped without a log line. Every enable switch below follows the same pattern.
      Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
      if (enable != null) {
        EagleEye.selfLog("[DEBUG] Config setEnableRecordQps, enable=" + enable);
        EagleEyeConfig.enableRecordQps = enable;
      }
    } else if ("enableRpcLog".equals(command)) {
      Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
      if (enable != null) {
        EagleEye.selfLog("[DEBUG] Config enableRpcLog, enable=" + enable);
        if (enable) {
          EagleEye.turnRpcOn();
        } else {
          EagleEye.turnRpcOff();
        }
      }
    } else if ("enableBizLog".equals(command)) {
      Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
      if (enable != null) {
        EagleEye.selfLog("[DEBUG] Config enableBizLog, enable=" + enable);
        if (enable) {
          EagleEye.turnBizOn();
        } else {
          EagleEye.turnBizOff();
        }
      }
    } else if ("enableELog".equals(command)) {
      Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
      if (enable != null) {
        EagleEye.selfLog("[DEBUG] Config enableELog, enable=" + enable);
        ELogConfigHandler.getInstance().processELogSwitcher(enable);
      }
    } else if ("enableDumpLog".equals(command)) {
      Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
      if (enable != null) {
        EagleEye.selfLog("[DEBUG] Config enableDumpLog, enable=" + enable);
        EagleEye.setLogDumpEnabled(enable);
      }
    } else if ("enableThreadProfiler".equals(command)) {
      Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
      if (enable != null) {
        EagleEye.selfLog("[DEBUG] Config enableThreadProfiler, enable=" + enable);
        ThreadProfilerConfig.setEnableThreadProfiler(enable);
      }
    } else if ("enableThreadStackRecorder".equals(command)) {
      Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
      if (enable != null) {
        EagleEye.selfLog("[DEBUG] Config enableThreadStackRecorder, enable=" + enable);
        JStackPlusConfigHandler.getInstance().processJStackPlusThreadStackRecorder(enable);
      }
    } else if ("enableForceDumpLog".equals(command)) {
      Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
      if (enable != null) {
        EagleEye.selfLog("[DEBUG] Config enableForceDumpLog, enable=" + enable);
        AtpTraceClient.setEnableForceLogDump(enable);
      }
    } else if ("enableIndexFunc".equals(command)) {
      Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
      if (enable != null) {
        EagleEye.selfLog("[DEBUG] Config enableIndexFunc, enable=" + enable);
        EagleEye.setEnableIndexFunc(enable);
      }
    } else if ("getClassLocation".equals(command)) {
      EagleEye.selfLog("[DEBUG] Config getClassLocation, " + EagleEye.CLASS_LOCATION);
    } else if ("getSamplingInterval".equals(command)) {
      EagleEye.selfLog("[DEBUG] Config getSamplingInterval, " + EagleEye.getSamplingInterval());
    } else if ("getSwitchesInfo".equals(command)) {
      // The Rpc and Biz flags are inverted from their is*Off getters, so every field reads as
      // enabled=true or false.
      EagleEye.selfLog("[DEBUG] Config getSwitchesInfo, enableRpcLog=" + !EagleEye.isRpcOff() + //
          ", enableBizLog=" + !EagleEye.isBizOff() + ", enableDumpLog=" + EagleEye.isLogDumpEnabled() + //
          ", enableForceLogDump=" + AtpTraceClient.getEnableForceLogDump() + //
          ", enableRecordQps=" + EagleEyeConfig.enableRecordQps);
    } else if ("setSamplingInterval".equals(command)) {
      // Unparsable text maps to -1 and so takes the same reject path as out-of-range values: "100"
      // sets the interval to 100, while "0", "10000" or "abc" return without logging or changing
      // anything.
      int interval = EagleEyeCoreUtils.parseIntQuietly(readLine0(it), -1);
      if (interval < 1 || interval > 9999) {
        return;
      }
      EagleEye.selfLog("[DEBUG] Config setSamplingInterval, interval=" + interval);
      EagleEye.setSamplingInterval(interval);
    } else if ("stopScheduleTask".equals(command)) {
      // Both lifecycle commands take no argument and log nothing here.
      EagleEye.stopScheduleTask();
    } else if ("shutdownEagleEye".equals(command)) {
      EagleEye.shutdown();
    } else if ("help".equals(command)) {
      // Logs a fixed multi-line text block; it reads no argument and changes no state.
      EagleEye.selfLog("[DEBUG] Config help: " + //
          "\r\n\t                   _ooOoo_"//
          + "\r\n\t                  o8888888o"//
          + "\r\n\t                  88\" . \"88"//
          + "\r\n\t                  (| -_- |)"//
          + "\r\n\t                  O\\  =  /O"//
          + "\r\n\t               ____/`---'\\____"//
          + "\r\n\t             .'  \\\\|     |//  `."//
          + "\r\n\t            /  \\\\|||  :  |||//  \\"//
          + "\r\n\t           /  _||||| -:- |||||-  \\"//
          + "\r\n\t           |   | \\\\\\  -  /// |   |"//
          + "\r\n\t           | \\_|  ''\\---/''  |   |"//
          + "\r\n\t           \\  .-\\__  `-`  ___/-. /"//
          + "\r\n\t         ___`. .'  /--.--\\  `. . __"//
          + "\r\n\t      .\"\" '<  `.___\\_<|>_/___.'  >'\"\"."//
          + "\r\n\t     | | :  `- \\`.;`\\ _ /`;.`/ - ` : | |"//
          + "\r\n\t     \\  \\ `-.   \\_ __\\ /__ _/   .-` /  /"//
          + "\r\n\t======`-.____`-.___\\_____/___.-`____.-'======"//
          + "\r\n\t                   `=---='"//
          + "\r\n\t^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^"//
          + "\r\n"//
      );
    } else {
      EagleEye.selfLog("[DEBUG] Unknown config command: " + command);
    }
  }
  
  /**
   * Returns the next trimmed line that is neither blank nor starting with #, or null at the end.
   * Skipped lines are consumed from the iterator, so comment lines can sit between a command and
   * its arguments.
   */
  private final static String readLine0(Iterator<String> it) {
    while (it.hasNext()) {
      final String line = EagleEyeCoreUtils.trim(it.next());
      if (EagleEyeCoreUtils.isBlank(line) || line.startsWith("#")) {
        continue;
      } else {
        return line;
      }
    }
    return null;
  }
  
  /**
   * Overrides the system-property setting; with true, later processConfig calls return at once,
   * while a script that is already running is not interrupted.
   */
  public final static void setDisabledConfigScript(boolean disable) {
    disabledConfigScript = disable;
  }
  
}

package com.taobao.eagleeye;

import com.taobao.eagleeye.push.LogPushController;
import com.taobao.eagleeye.rule.Scenario;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The EagleEye API: tracing, stat logs and the self log
 */
public final class EagleEye {

    /**
     * the folder of every EagleEye log: -DEAGLEEYE.LOG.PATH, else ~/logs/eagleeye/; always ends with a separator
     */
    public static final String EAGLEEYE_LOG_DIR = locateEagleEyeLogDir();

    /**
     * where the EagleEye class was loaded from
     */
    public static final String CLASS_LOCATION = getEagleEyeLocation();

    public static final String LOCAL_IP_ADDRESS = EagleEyeCoreUtils.getLocalAddress();

    private static final EagleEyeAppender selfAppender = new EagleEyeAppender(EAGLEEYE_LOG_DIR + "eagleeye-self.log",
            200L * 1024 * 1024, 1);

    private static final BaseContextEncoder selfLogEncoder = new SelfLogEncoder();

    /**
     * the trace log, eagleeye.log: one line per finished trace or RPC
     */
    static final TraceLogger traceLogger = TraceLogController.createLoggerIfNotExists(new TraceLoggerBuilder("eagleeye"));

    private static final RpcContextEncoder rpcContextEncoder = new DefaultRpcContextEncoder();

    /**
     * the snapshots of the thread profiler
     */
    static final TraceLogger statSnapshotLogger = TraceLogController.createLoggerIfNotExists(new TraceLoggerBuilder("eagleeye-stat-snapshot"));

    static final TraceLogger singleSnapshotLogger = TraceLogController.createLoggerIfNotExists(new TraceLoggerBuilder("eagleeye-single-snapshot"));

    /**
     * the application's name, from -Dproject.name
     */
    public static final String appName = EagleEyeCoreUtils.getSystemProperty("project.name");

    public static String groupName = "";

    public static String unit = "";

    public static String idc = "";

    /**
     * the indexes written to the trace log, content to index
     */
    static final Map<String, String> indexes = new ConcurrentHashMap<String, String>();

    private static volatile boolean rpcOff = false;
    private static volatile boolean bizOff = false;
    private static volatile boolean logDumpEnabled = true;
    private static volatile boolean enableIndexFunc = true;
    private static final boolean clusterTestEnabled = "true".equalsIgnoreCase(EagleEyeCoreUtils.getSystemProperty("EAGLEEYE.CLUSTER.TEST.ENABLE"));
    private static volatile int samplingInterval = 1;
    private static volatile int samplingIntervalHighPriority = 0;

    private static final AtomicBoolean started = new AtomicBoolean(false);
    private static ScheduledExecutorService scheduler;

    private EagleEye() {}

    private static String locateEagleEyeLogDir() {
        String dir = EagleEyeCoreUtils.getSystemProperty("EAGLEEYE.LOG.PATH");
        if (EagleEyeCoreUtils.isBlank(dir)) {
            dir = System.getProperty("user.home") + File.separator + "logs" + File.separator + "eagleeye" + File.separator;
        }
        dir = dir.trim();
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }
        return dir;
    }

    private static String getEagleEyeLocation() {
        try {
            return EagleEye.class.getProtectionDomain().getCodeSource().getLocation().toString();
        } catch (Throwable t) {
            return "unknown location";
        }
    }

    /**
     * writes one line to the self log, eagleeye-self.log
     */
    public static void selfLog(String log) {
        selfLog(log, null);
    }

    /**
     * writes one line and the stack trace of the throwable to the self log
     */
    public static void selfLog(String log, Throwable e) {
        BaseContext ctx = new BaseContext();
        ctx.logTime = System.currentTimeMillis();
        ctx.callBackMsg = log;
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ctx.resultCode = sw.toString();
        }
        try {
            selfLogEncoder.encode(ctx, selfAppender);
        } catch (Throwable t) {
            // the self log has nowhere else to report
        }
    }

    // ---------------- start and stop ----------------

    /**
     * starts what EagleEye runs by itself: the JVM context hook, the scheduled tasks, the default listeners, the
     * metric reporters and the log push. EagleEye starts on first use; this is the host's explicit start (the config
     * is not read here) and does nothing when EagleEye runs already.
     */
    public static void init(Properties config) {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        EagleEyeJVMPatchImpl.setupInstance();
        scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("EagleEye-Scheduler", true));
        addScheduleTask(new StatLogController());
        addScheduleTask(new ScheduleThreadInfoExposer());
        addScheduleTask(ThreadProfilerInterceptor.getInstance());
        addScheduleTask(GeneralServiceStatSnapshotWatcher.getInstance());
        addScheduleTask(new ScheduleThreadCountMonitor());
        addScheduleTask(new ScheduleTask() {
            @Override
            public void run() {
                EagleEyeConfigScript.processConfig();
            }

            @Override
            public long getIntervalMillis() {
                return 5000;
            }
        });
        EagleEyeContextListenerController.addDefaultListeners();
        EagleEyeContextListenerController.addListener(ThreadProfilerInterceptor.getInstance());
        StatMetrics.getFileReporter(); // loading StatMetrics starts both metric reporters
        LogPushController.start();
        selfLog("[INFO] EagleEye started, logDir=" + EAGLEEYE_LOG_DIR + ", classLocation=" + CLASS_LOCATION);
    }

    /**
     * runs the task on EagleEye's scheduler every task.getIntervalMillis()
     */
    static void addScheduleTask(final ScheduleTask task) {
        try {
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        selfLog("[ERROR] schedule task failed: " + task.getClass().getSimpleName(), t);
                    }
                }
            }, task.getIntervalMillis(), task.getIntervalMillis(), TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            selfLog("[WARN] cannot schedule task " + task.getClass().getSimpleName(), t);
        }
    }

    public static void stopScheduleTask() {
        scheduler.shutdownNow();
        selfLog("[INFO] EagleEye schedule tasks stopped");
    }

    /**
     * tells the listeners, stops the scheduled tasks and writes out what is pending
     */
    public static void shutdown() {
        fire(BEFORE_SHUTDOWN, null, null);
        stopScheduleTask();
        LogPushController.stop();
        StatLogController.flushAll();
        selfLog("[INFO] EagleEye is shut down");
    }

    // ---------------- switches ----------------

    public static void turnRpcOn() {
        rpcOff = false;
    }

    public static void turnRpcOff() {
        rpcOff = true;
    }

    public static boolean isRpcOff() {
        return rpcOff;
    }

    public static void turnBizOn() {
        bizOff = false;
    }

    public static void turnBizOff() {
        bizOff = true;
    }

    public static boolean isBizOff() {
        return bizOff;
    }

    public static void setLogDumpEnabled(boolean enable) {
        logDumpEnabled = enable;
    }

    public static boolean isLogDumpEnabled() {
        return logDumpEnabled;
    }

    public static void setEnableIndexFunc(boolean enable) {
        enableIndexFunc = enable;
    }

    public static boolean isUserDataEnabled() {
        return !rpcOff;
    }

    public static boolean isClusterTestEnabled() {
        return clusterTestEnabled;
    }

    /**
     * one trace in every interval is sampled; a high-priority interval (from the configuration) wins over this one
     */
    public static int getSamplingInterval() {
        int high = samplingIntervalHighPriority;
        return high > 0 ? high : samplingInterval;
    }

    public static void setSamplingInterval(int interval) {
        if (interval >= 1 && interval <= 9999) {
            samplingInterval = interval;
        }
    }

    public static void setSamplingIntervalHighPriority(int interval) {
        if (interval >= 1 && interval <= 9999) {
            samplingIntervalHighPriority = interval;
        }
    }

    private static boolean isSampled(String traceId) {
        int interval = getSamplingInterval();
        return interval <= 1 || (traceId.hashCode() & Integer.MAX_VALUE) % interval == 0;
    }

    // ---------------- the context of the thread ----------------

    /**
     * @return the context of the current thread, to hand to another thread with setRpcContext
     */
    public static Object currentRpcContext() {
        return RpcContext_inner.get();
    }

    public static RpcContext_inner getRpcContext() {
        return RpcContext_inner.get();
    }

    public static void setRpcContext(Object context) {
        RpcContext_inner ctx = context instanceof RpcContext_inner ? (RpcContext_inner) context : null;
        fire(BEFORE_SET, ctx, null);
        RpcContext_inner.set(ctx);
        fire(AFTER_SET, ctx, null);
    }

    public static void clearRpcContext() {
        setRpcContext(null);
    }

    public static String generateTraceId(String ip) {
        return TraceIdGenerator.generate(ip);
    }

    // ---------------- traces, RPCs and local calls ----------------

    /**
     * starts a trace on this thread; an invalid trace id is replaced by a new one, a missing rpc id by "0"
     */
    public static void startTrace(String traceId, String rpcId, String traceName, int rpcType, Object[] args) {
        if (rpcOff) {
            return;
        }
        if (!EagleEyeCoreUtils.isValidTraceId(traceId)) {
            traceId = TraceIdGenerator.generate(null);
        }
        RpcContext_inner ctx = new RpcContext_inner(traceId, EagleEyeCoreUtils.isBlank(rpcId) ? "0" : rpcId, null);
        ctx.traceName = traceName;
        ctx.rpcType = rpcType;
        ctx.enterParams = args;
        ctx.traceSampled = isSampled(traceId);
        setRpcContext(ctx);
        fire(AFTER_START_TRACE, ctx, null);
    }

    /**
     * ends the trace of this thread, writes its line to the trace log and clears the context
     */
    public static void endTrace(String resultCode) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx == null) {
            return;
        }
        while (ctx.parentRpc != null) {
            ctx = ctx.parentRpc;
        }
        end(ctx, resultCode);
        EagleEyeInterceptorHandler.handleTraceEagleEyeInterceptorAfterExec(ctx.traceName, ctx, resultCode);
        fire(AFTER_END_TRACE, ctx, null);
        clearRpcContext();
    }

    /**
     * starts a client RPC inside the current trace (or a new trace when there is none)
     */
    public static void startRpc(String serviceName, String methodName) {
        if (rpcOff) {
            return;
        }
        RpcContext_inner parent = RpcContext_inner.get();
        RpcContext_inner ctx;
        if (parent != null) {
            ctx = new RpcContext_inner(parent.traceId, parent.nextChildRpcId(), parent);
            ctx.userData = parent.userData;
            ctx.traceName = parent.traceName;
            ctx.traceSampled = parent.traceSampled;
        } else {
            String traceId = TraceIdGenerator.generate(null);
            ctx = new RpcContext_inner(traceId, "0", null);
            ctx.traceSampled = isSampled(traceId);
        }
        ctx.serviceName = serviceName;
        ctx.methodName = methodName;
        setRpcContext(ctx);
        fire(AFTER_START_RPC, ctx, null);
    }

    /**
     * the client has sent the request of the current RPC
     */
    public static void rpcClientSend() {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            fire(AFTER_RPC_CLIENT_SEND, ctx, null);
        }
    }

    /**
     * ends the current client RPC, writes its line to the trace log, and makes the context it was started in current
     */
    public static void endRpc(String resultCode, int rpcType) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx == null) {
            return;
        }
        ctx.rpcType = rpcType;
        end(ctx, resultCode);
        fire(AFTER_END_RPC, ctx, null);
        setRpcContext(ctx.parentRpc);
    }

    /**
     * a server received a call, with the user data it carries in the printable form (k1=v1&k2=v2):
     * its context becomes the current one
     */
    public static void rpcServerRecv(String traceId, String rpcId, String printableUserData, String serviceName,
                                     String methodName, int rpcType) {
        if (rpcOff) {
            return;
        }
        if (!EagleEyeCoreUtils.isValidTraceId(traceId)) {
            traceId = TraceIdGenerator.generate(null);
        }
        RpcContext_inner ctx = new RpcContext_inner(traceId, EagleEyeCoreUtils.isBlank(rpcId) ? "0" : rpcId, null);
        ctx.serviceName = serviceName;
        ctx.methodName = methodName;
        ctx.rpcType = rpcType;
        ctx.traceSampled = isSampled(traceId);
        ctx.importPrintableUserData(printableUserData);
        ctx.handleScenario();
        setRpcContext(ctx);
        fire(AFTER_RPC_SERVER_RECV, ctx, null);
    }

    /**
     * the server sends its answer: the call's line goes to the trace log and the context is cleared
     */
    public static void rpcServerSend(String resultCode) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx == null) {
            return;
        }
        end(ctx, resultCode);
        fire(AFTER_RPC_SERVER_SEND, ctx, null);
        clearRpcContext();
    }

    private static void end(RpcContext_inner ctx, String resultCode) {
        ctx.resultCode = resultCode;
        ctx.logTime = System.currentTimeMillis();
        ctx.span1 = (int) (ctx.logTime - ctx.startTime);
        if (ctx.traceSampled) {
            try {
                rpcContextEncoder.encode(ctx, traceLogger.getAppender());
            } catch (Throwable t) {
                selfLog("[WARN] cannot write the trace log", t);
            }
        }
    }

    /**
     * starts a local call inside the current trace
     */
    public static void startLocal(String name, String className, String methodName, Object[] args) {
        RpcContext_inner rpc = RpcContext_inner.get();
        if (rpc == null || rpcOff) {
            return;
        }
        LocalContext_inner local = new LocalContext_inner(rpc.traceId, rpc.rpcId, rpc);
        local.userData = rpc.userData;
        local.traceName = name;
        local.serviceName = className;
        local.methodName = methodName;
        local.rpcType = 40;
        local.traceSampled = rpc.traceSampled;
        local.setLocalParent(rpc.localContext);
        rpc.localContext = local;
        fire(AFTER_START_LOCAL, rpc, local);
    }

    /**
     * ends the current local call; the bizResultCode, when given, is counted in the stats
     */
    public static void endLocal(String resultCode, String callBackMsg, String bizResultCode, Object result) {
        RpcContext_inner rpc = RpcContext_inner.get();
        LocalContext_inner local = rpc != null ? rpc.localContext : null;
        if (local == null) {
            return;
        }
        local.resultCode = resultCode;
        local.callBackMsg = callBackMsg;
        local.putLocalAttribute("rc", bizResultCode);
        local.logTime = System.currentTimeMillis();
        local.span1 = (int) (local.logTime - local.startTime);
        local.setEnd(true);
        rpc.localContext = local.getLocalParent();
        fire(AFTER_END_LOCAL, rpc, local);
    }

    // ---------------- user data and indexes ----------------

    public static void putUserData(String key, String value) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.putUserData(key, value);
        }
    }

    public static String getUserData(String key) {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx != null ? ctx.getUserData(key) : null;
    }

    /**
     * names the current trace; a classifier, when given, is kept as the user data "i"
     */
    public static void traceName(String traceName, String classifier) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.traceName = traceName;
            if (classifier != null) {
                ctx.putUserData("i", classifier);
            }
        }
    }

    /**
     * writes an index line (time|index|type|content) to the trace log and remembers the index of the content
     */
    public static void index(int type, String index, String content) {
        if (bizOff || index == null || content == null) {
            return;
        }
        if (enableIndexFunc) {
            indexes.put(content, index);
        }
        StringBuilder buffer = BaseContextEncoder.getBuffer();
        buffer.append(System.currentTimeMillis()).append('|').append(index).append('|').append(type).append('|')
                .append(content).append("\r\n");
        traceLogger.getAppender().append(buffer.toString());
    }

    /**
     * @return the indexes, one "index=content" a line
     */
    public static String exportIndexes() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : indexes.entrySet()) {
            sb.append(entry.getValue()).append('=').append(entry.getKey()).append('\n');
        }
        return sb.toString();
    }

    // ---------------- stat logs ----------------

    /**
     * @return a builder of the stat logger of this name; its buildSingleton() gives the one logger of the name
     */
    public static StatLoggerBuilder statLoggerBuilder(String loggerName) {
        return new StatLoggerBuilder(loggerName);
    }

    // ---------------- scenarios ----------------

    public static void addScenario(String name, String subName, boolean downward, int ttl, boolean self, boolean stat,
                                   boolean dump, boolean force) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.addScenario(new Scenario(name, subName, downward, ttl, self, stat, dump, force));
        }
    }

    public static void addScenario(String name, boolean downward, int ttl, boolean self, boolean stat, boolean dump,
                                   boolean force) {
        addScenario(name, null, downward, ttl, self, stat, dump, force);
    }

    /**
     * a temporary scenario, counted in the stats when EagleEyeConfig.isTemporaryScenarioStatEnable
     */
    public static void setTemporaryScenario(String name, int ttl, boolean dump, boolean force) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.addScenario(new Scenario(true, name, null, true, ttl, true,
                    EagleEyeConfig.isTemporaryScenarioStatEnable, dump, force));
        }
    }

    /**
     * marks the current trace with a stat scenario
     */
    public static void scenario(String name) {
        addScenario(name, null, false, 0, true, true, false, false);
    }

    public static void scenario(String name, Object subName) {
        addScenario(name, subName == null ? null : String.valueOf(subName), false, 0, true, true, false, false);
    }

    // ---------------- listeners ----------------

    private static final int BEFORE_SET = 0, AFTER_SET = 1, AFTER_START_TRACE = 2, AFTER_END_TRACE = 3,
            AFTER_START_RPC = 4, AFTER_END_RPC = 5, AFTER_RPC_CLIENT_SEND = 6, AFTER_RPC_SERVER_RECV = 7,
            AFTER_RPC_SERVER_SEND = 8, AFTER_START_LOCAL = 9, AFTER_END_LOCAL = 10, BEFORE_SHUTDOWN = 11;

    /**
     * calls the callback of the point on every registered listener, in their order
     */
    private static void fire(int point, RpcContext_inner ctx, LocalContext_inner local) {
        for (EagleEyeContextListener listener : EagleEyeContextListenerController.getListeners()) {
            try {
                switch (point) {
                    case BEFORE_SET: listener.beforeSet(ctx); break;
                    case AFTER_SET: listener.afterSet(ctx); break;
                    case AFTER_START_TRACE: listener.afterStartTrace(ctx); break;
                    case AFTER_END_TRACE: listener.afterEndTrace(ctx); break;
                    case AFTER_START_RPC: listener.afterStartRpc(ctx); break;
                    case AFTER_END_RPC: listener.afterEndRpc(ctx); break;
                    case AFTER_RPC_CLIENT_SEND: listener.afterRpcClientSend(ctx); break;
                    case AFTER_RPC_SERVER_RECV: listener.afterRpcServerRecv(ctx); break;
                    case AFTER_RPC_SERVER_SEND: listener.afterRpcServerSend(ctx); break;
                    case AFTER_START_LOCAL: listener.afterStartLocal(ctx, local); break;
                    case AFTER_END_LOCAL: listener.afterEndLocal(ctx, local); break;
                    default: listener.beforeEagleEyeShutdown();
                }
            } catch (Throwable t) {
                selfLog("[WARN] listener " + listener.getClass().getSimpleName() + " failed", t);
            }
        }
    }

    static {
        init(new Properties());
    }
}

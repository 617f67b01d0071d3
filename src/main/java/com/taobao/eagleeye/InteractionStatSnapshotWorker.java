package com.taobao.eagleeye;

import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * 统计型快照线程工人
 * 定期 dump 目标线程的堆栈信息并进行统计存储
 */
class InteractionStatSnapshotWorker extends ThreadProfilerWorker {
    /**
     * 慢调用持续的最大时间（ms）
     */
    private static final int MAX_INTERACTION_LISTEN_TIME_SPAN = 15000;

    /**
     * 记录了关键调用信息的 RpcContext_inner
     */
    private RpcContext_inner ctx;

    /**
     * 目标 thread 的 id
     */
    private long targetThreadId;

    /**
     * 目标 thread 的 name
     */
    private String targetThreadName;

    /**
     * 对应 ctx 的 traceId，在任务中断的时候用于识别是否需要中断任务
     */
    private String traceId;

    /**
     * 记录有监听标识的线程所对应的索引值
     */
    private int index;

    /**
     * 类型，区分 slowCall 还是 intervalCall
     */
    private int type;

    /**
     * InteractionStatSnapshotWatcher 用于资源回收
     */
    private InteractionStatSnapshotWatcher watcher;

    /**
     * 记录有监听标识的线程的引用对象
     */
    private AtomicReferenceArray<ThreadProfilerRecorder> array;

    /**
     * InteractionStatSnapshotWorker 的构造器
     *
     * @param executor 用于线程执行的线程池
     * @param recorder 记录当前线程关键数据的载体
     * @param type     触发 interaction 级别 thread profiler 的类型
     * @param watcher  Interaction 级别监听器
     */
    public InteractionStatSnapshotWorker(ExecutorService executor, ThreadProfilerRecorder recorder, int type, InteractionStatSnapshotWatcher watcher) {
        super(executor, MAX_INTERACTION_LISTEN_TIME_SPAN, ThreadProfilerConfig.interactionSamplingInterval);
        this.ctx = recorder.getCtx();
        this.targetThreadId = recorder.getThreadId();
        this.targetThreadName = recorder.getThreadName();
        this.traceId = recorder.getTraceId();
        this.index = recorder.getIndex();
        this.type = type;
        this.watcher = watcher;
    }

    /**
     * 开始监听，主要更新部分定义的变量
     */
    @Override
    public void start() {
        // 对于采样间隔大于 5s 或者小于 1ms 的情况，直接设置为 20ms，防止误操作
        if (intervalMillis < ThreadProfilerConstant.MIN_INTERACTION_SAMPLING_INTERVAL || intervalMillis > 5 * 1000) {
            intervalMillis = 20;
        }
        array = ThreadProfilerInterceptor.getInstance().getRecorderArray();
        super.start();
    }

    /**
     * 判断 interaction 级别监听是否结束了
     *
     * @return true, interaction 级别的快照已经结束
     */
    @Override
    public boolean isOver() {
        // 如果 traceId 为 null 或者 单例对象已经换了，那么本次采样也结束
        ThreadProfilerRecorder recorder;
        return traceId == null || (recorder = array.get(index)) == null || traceId != recorder.getTraceId();
    }

    /**
     * 处理当前 thread
     *
     * @return true, 方法正确执行了
     */
    @Override
    public boolean processThread() {
        // dump 特定线程
        ThreadInfo threadInfo = threadMXBean.getThreadInfo(targetThreadId, Integer.MAX_VALUE);

        if (threadInfo != null && threadInfo.getThreadState() != Thread.State.TERMINATED) {
            processSingleThreadInfo(threadInfo);
            return true;
        }

        return false;
    }

    /**
     * 停止监听 回收资源
     */
    @Override
    public void releaseResource() {
        if (watcher != null) {
            watcher.stopWatch(array.get(index));
        }
    }

    /**
     * 存储 StackTraceStat 树结构
     *
     * @param root 树的根
     */
    @Override
    public void storeStackTraceStat(StackTraceStat root) {
        String service;
        if (!EagleEyeCoreUtils.isBlank(ctx.getServiceName())) {
            service = EagleEyeCoreUtils.concatServiceAndMethod(ctx);
        } else {
            service = ctx.getTraceName();
        }

        // 自定义存储的内容
        HashMap<String, Object> props = new HashMap<String, Object>(16);
        // 如果是触发了超时的采样，那么 rt 设置为超时的时间，结果置为超时
        props.put("rt", this.isTimeout ? MAX_INTERACTION_LISTEN_TIME_SPAN : ctx.getTimeSpan1());
        props.put("rc", this.isTimeout ? "03" : ctx.getResultCode());
        props.put("stt", this.isTimeout ? ThreadProfilerConstant.SLOW_INTERACTION_TYPE_INDEX : this.type);
        props.put("rootCost", root.getAllTime());
        props.put("tid", this.targetThreadId);
        props.put("tn", this.targetThreadName);
        props.put("ip", EagleEyeCoreUtils.getLocalAddress());
        props.put("pid", EagleEyeCoreUtils.getCurrrentPid());

        // 将 stackTrace 数据转成 list 格式
        List<StackTraceStat> stackTraceStatList = transformStatsAsList(root);

        // 使用 AtpTraceClient 进行存储
        AtpTraceClient.doHardDump(EagleEye.statSnapshotLogger, false, ';', '|', this.ctx, "InteractionStatSnapshot", service, stackTraceStatList, props);
    }

}

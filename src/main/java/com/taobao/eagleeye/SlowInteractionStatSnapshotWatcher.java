/*
 * Holds one eagerly created singleton of the interaction stat watcher, built with the
 * slow-interaction executor size; getInstance returns that same object on every call.
 */
package com.taobao.eagleeye;

/**
 * 慢互动型统计型快照监听器
 */
class SlowInteractionStatSnapshotWatcher extends InteractionStatSnapshotWatcher {

    public static SlowInteractionStatSnapshotWatcher getInstance() {
        return INSTANCE;
    }

    private static final SlowInteractionStatSnapshotWatcher INSTANCE = new SlowInteractionStatSnapshotWatcher();

    private SlowInteractionStatSnapshotWatcher() {
        super(ThreadProfilerConstant.SLOW_INTERACTION_STAT_EXECUTOR_SIZE);
    }
}

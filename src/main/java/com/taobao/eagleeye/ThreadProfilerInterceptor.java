/*
 * Keeps one recorder per thread in a shared array of 1000 slots, and scans that array on a
 * schedule so that watchers can take stack snapshots of slow interactions. The trace-start and
 * server-receive callbacks claim or reuse the thread's slot, refresh its context and pass it to
 * the general watcher. The trace-end and server-send callbacks only clear its trace id. Each scan
 * ages entries by start time: it frees entries older than three minutes, clears the trace id of
 * those older than fifteen seconds, and offers younger slow ones to the slow watchers. When slow
 * entries are more than half of the used slots, it requests a global snapshot.
 */
package com.taobao.eagleeye;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * 为每个线程记录当前interaction,并定时扫描所有记录,
 * 对"慢"调用的interaction请求采集其线程的堆栈状态.
 */
public class ThreadProfilerInterceptor extends EagleEyeContextListener implements ScheduleTask {
  private static final ThreadProfilerInterceptor INSTANCE = new ThreadProfilerInterceptor();

  private ThreadProfilerInterceptor() {
    priority = 500;
  }
  public static ThreadProfilerInterceptor getInstance() {
    return INSTANCE;
  }

  /**
   * Fixed capacity: once every slot is taken, threads without a recorder get none until the scan
   * frees a slot.
   */
  private final int MAX_RECORD_SIZE = 1000;
  /**
   * In milliseconds from a recorder's start time: 180000 to free the slot, 15000 to clear the
   * trace id, 5000 to count as very slow.
   */
  private static final int DELETE_TIME  = 3 * 60 * 1000,
      EXPIRED_TIME = 5 * 1000 * 3, VERY_SLOW_TIME = 5 * 1000;
  private static final double TRIGGER_GLOBAL_SAMPLING_PERCENTAGE = 0.5;
  private ThreadLocal<ThreadProfilerRecorder> localRecorder  = new ThreadLocal<ThreadProfilerRecorder>();
  /**
   * Counts occupied slots; it is checked before claiming a slot and is the denominator of the
   * global sampling trigger.
   */
  private AtomicInteger usedRecordSize = new AtomicInteger(0);
  private AtomicReferenceArray<ThreadProfilerRecorder> recorderArray = new AtomicReferenceArray<ThreadProfilerRecorder>(MAX_RECORD_SIZE);

  AtomicReferenceArray<ThreadProfilerRecorder> getRecorderArray() {
    return recorderArray;
  }

  private void checkInteractionStart(RpcContext_inner ctx) {
    if (!ThreadProfilerConfig.enableThreadProfiler) {
      return;
    }
    ThreadProfilerRecorder recorder = localRecorder.get();
    // The comparison is by identity, so a slot that the scan emptied or that another thread has
    // since claimed both count as lost.
    if (recorder != null && recorderArray.get(recorder.getIndex()) != recorder) {
      recorder = null; // removed by the scan as too old: take a slot again
    }
    // The size check is only a hint, and the compareAndSet loop below still decides; if no slot is
    // free, the thread stays unrecorded for this interaction.
    if (recorder == null && usedRecordSize.get() < MAX_RECORD_SIZE) {
      recorder = new ThreadProfilerRecorder(Thread.currentThread().getId(), Thread.currentThread().getName(), ctx);
      for (int i = 0; i < MAX_RECORD_SIZE; i++) {
        // A claim succeeds only from null, so concurrent threads get distinct slots without a
        // lock, and each takes the lowest free index it finds.
        if (recorderArray.compareAndSet(i, null, recorder)) {
          int usedCount = usedRecordSize.incrementAndGet();
          localRecorder.set(recorder);
          recorder.setIndex(i);
          checkInteractionWatcher(recorder);
          // Logged by whichever thread's increment brings the count to exactly 1000.
          if (usedCount == MAX_RECORD_SIZE) {
            EagleEye.selfLog("The recorder array for stack trace is full.");
          }
          break;
        }
      }
    } else if (recorder != null) {
      recorder.updateCtx(ctx);
      checkInteractionWatcher(recorder);
    }
  }

  private void checkInteractionWatcher(ThreadProfilerRecorder recorder) {
    GeneralServiceStatSnapshotWatcher.getInstance().checkWatch(recorder);
  }

  private void checkInteractionStop() {
    ThreadProfilerRecorder recorder;
    if ((recorder = localRecorder.get()) != null) {
      // The slot is kept for this thread's next interaction; only the trace id is cleared.
      recorder.setTraceId(null);
    }
  }

  @Override
  public void afterStartTrace(RpcContext_inner ctx) {
    checkInteractionStart(ctx);
  }

  @Override
  public void afterRpcServerRecv(RpcContext_inner ctx) {
    checkInteractionStart(ctx);
  }

  @Override
  public void afterEndTrace(RpcContext_inner ctx) {
    checkInteractionStop();
  }

  @Override
  public void afterRpcServerSend(RpcContext_inner ctx) {
    checkInteractionStop();
  }

  @Override
  public void run() throws Exception {
    if (!ThreadProfilerConfig.enableThreadProfiler) {
      return;
    }
    checkSlowInteraction();
  }

  private void checkSlowInteraction() {
    long curTime = System.currentTimeMillis();
    Set<String> watchedServiceSet = new HashSet<String>(8);
    ThreadProfilerRecorder recorder;
    int slowCount = 0;
    for (int i = 0; i < MAX_RECORD_SIZE; i++) {
      if ((recorder = recorderArray.get(i)) != null) {
        // Entries with a zero start time are skipped, so they are never freed or watched by the
        // scan.
        if (recorder.getStartTime() == 0) {
          continue;
        }
        long startTime = recorder.getStartTime();
        // The first matching branch wins, with the longest threshold tested first; for example, an
        // entry started 20 s ago gets its trace id cleared and is not offered to any watcher.
        if (curTime > startTime + DELETE_TIME) {
          // Emptying the slot makes the owner's identity check fail, so the owner claims a fresh
          // slot on its next interaction.
          recorderArray.set(i, null);
          usedRecordSize.decrementAndGet();
        } else if (curTime > startTime + EXPIRED_TIME) {
          recorder.setTraceId(null);
        } else if (curTime > startTime + VERY_SLOW_TIME &&
            VerySlowInteractionStatSnapshotWatcher.getInstance().requestWatch(recorder, ThreadProfilerConstant.SLOW_INTERACTION_TYPE_INDEX)) {
          // Reached only when the very-slow watcher accepted the request; if it refused, the entry
          // falls through to the ordinary slow check below.
          watchedServiceSet.add(recorder.getService());
          slowCount++;
        } else if (curTime > startTime + ThreadProfilerConfig.slowInteractionRt) {
          slowCount++;
          // At most one slow-watch request is accepted per service in each scan, and services
          // already taken by the very-slow watcher are excluded.
          if (!watchedServiceSet.contains(recorder.getService())) {
            if (SlowInteractionStatSnapshotWatcher.getInstance().requestWatch(recorder, ThreadProfilerConstant.SLOW_INTERACTION_TYPE_INDEX)) {
              watchedServiceSet.add(recorder.getService());
            }
          }
        }
      }
    }

    samplingGlobalSnapshot(slowCount);
  }

  private void samplingGlobalSnapshot(int slowCount) {
    // Example: with 40 used slots, 21 or more slow entries in one scan request a global snapshot,
    // and 20 do not.
    if (ThreadProfilerConfig.enableAutoGlobalSampling && slowCount > usedRecordSize.get() * TRIGGER_GLOBAL_SAMPLING_PERCENTAGE) {
      GlobalSingleSnapshotWatcher.getInstance().requestWatch("GlobalSlow");
    }
  }

  @Override
  public long getIntervalMillis() {
    return TimeUnit.MILLISECONDS.toMillis(200);
  }

  public void shutdown() {
    // Clears only the calling thread's reference; its array slot stays until the scan frees it.
    localRecorder.remove();
  }
}

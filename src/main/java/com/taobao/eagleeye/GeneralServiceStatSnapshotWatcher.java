/*
 * Rotates between two service sets every five minutes and uses the older one to decide watches.
 * checkWatch does nothing before the first run, then calls requestWatch for any recorder whose
 * service is absent from hasWatchServiceSet.
 */
package com.taobao.eagleeye;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

class GeneralServiceStatSnapshotWatcher extends InteractionStatSnapshotWatcher implements ScheduleTask {
    private static final GeneralServiceStatSnapshotWatcher INSTANCE=new GeneralServiceStatSnapshotWatcher();

    private GeneralServiceStatSnapshotWatcher() {
        super(ThreadProfilerConstant.COMMON_EXECUTOR_SIZE);
    }

    public static GeneralServiceStatSnapshotWatcher getInstance() {
        return INSTANCE;
    }

    CopyOnWriteArraySet<String> watchingServiceSet =new CopyOnWriteArraySet<String>();

    // 首次 run 之前为 null
    CopyOnWriteArraySet<String> hasWatchServiceSet =null;


    @Override
    public void checkWatch(ThreadProfilerRecorder recorder) {
        if(hasWatchServiceSet!=null) {
            if(recorder!=null) {
                String service=recorder.getService();
                if(service!=null){
                    if (!hasWatchServiceSet.contains(service)) {
                        requestWatch(recorder,ThreadProfilerConstant.GENERAL_SERVICE_TYPE_INDEX);
                    }
                }
            }
        }
    }

    @Override
    public void run() throws Exception {
        // The current watchingServiceSet becomes the checked set and stays so until the next run,
        // five minutes later, when a fresh set takes its place.
        hasWatchServiceSet = watchingServiceSet;
        watchingServiceSet = new CopyOnWriteArraySet<String>();
    }

    @Override
    public long getIntervalMillis() {
        return TimeUnit.MINUTES.toMillis(5);
    }
}

/*
 * Supplies one shared snapshot watcher built with the superclass argument 1, reachable only
 * through getInstance.
 */
package com.taobao.eagleeye;

class VerySlowInteractionStatSnapshotWatcher extends InteractionStatSnapshotWatcher {

    /**
     * Created eagerly at class load; the private constructor blocks any other instance.
     */
    private final static VerySlowInteractionStatSnapshotWatcher INSTANCE = new VerySlowInteractionStatSnapshotWatcher();

    private VerySlowInteractionStatSnapshotWatcher() {
        super(1);
    }

    public static VerySlowInteractionStatSnapshotWatcher getInstance() {
        return INSTANCE;
    }
}

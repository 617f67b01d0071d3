/*
 * Runs work on a fixed-size thread pool whose size matches the resource count handed to the
 * superclass, with threads named from the given prefix; shutdown stops the pool.
 */
package com.taobao.eagleeye;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadProfilerWatcher extends AbstractThreadProfilerResourceManager {

  protected ExecutorService executor;

  public ThreadProfilerWatcher(int resourceSize, String prefix) {
    super(resourceSize);
    // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
    // queue instead of adding threads or being rejected.
    executor = new ThreadPoolExecutor(resourceSize, resourceSize, 0L,
      TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(prefix, true));
  }

  void shutdown() {
    if (executor != null) {
      // Interrupts running tasks and drops queued ones.
      executor.shutdownNow();
    }
  }
}

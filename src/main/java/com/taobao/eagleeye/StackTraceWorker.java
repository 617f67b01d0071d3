/*
 * Turns a profiled tree of stack trace stats for one traced context into a flat list and dumps it
 * through AtpTraceClient under the "StackTrace" type. The dump is named from the context's service
 * and method, or its trace name, and carries the context's rt and rc values. Flattening keeps only
 * children whose count exceeds the base line and links entries by parent id.
 */
package com.taobao.eagleeye;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provide detailed stack trace profiling based on ThreadMXBean.
 */
class StackTraceWorker extends BaseStackTraceWorker {
    private final RpcContext_inner ctx;

    StackTraceWorker(RpcContext_inner ctx) {
        super(ctx.getTraceId());
        this.ctx = ctx;
    }

    public RpcContext_inner getRpcContext() {
        return this.ctx;
    }

    @Override
    protected void storeStackTraceStat(StackTraceStat root) {
        final String name;
        // With service "S" and method "m" the name is "S#m"; a blank service name falls back to
        // the trace name.
        if (!EagleEyeCoreUtils.isBlank(ctx.getServiceName())) {
            // use serviceName#methodName as the key name
            name = ctx.getServiceName() + "#" + ctx.getMethodName();
        } else {
            name = ctx.getTraceName();
        }
        final Map<String, Object> props = new HashMap<String, Object>();
        props.put("rt", ctx.getTimeSpan1());
        props.put("rc", ctx.getResultCode());
        final List<StackTraceStat> result = transformStatsAsList(root);
        AtpTraceClient.doHardDump(ctx, "StackTrace", name, result, props);
    }

    private List<StackTraceStat> transformStatsAsList(StackTraceStat root) {
        final List<StackTraceStat> result = new ArrayList<StackTraceStat>(128);
        final List<StackTraceStat> stack = new ArrayList<StackTraceStat>(32);
        // Children at or below this count are skipped, and their whole subtrees with them.
        final int baseLine = calBaseLine(root);
        root.setParentId(0);
        stack.add(root);

        // Iterative depth-first walk with a list as the stack: each stat is added before its kept
        // children, and the root gets parent id 0.
        while (!stack.isEmpty()) {
            StackTraceStat current = stack.remove(stack.size() - 1);
            result.add(current);
            Map<String, StackTraceStat> children = current.children();
            if (children != null && !children.isEmpty()) {
                // Parents are identified by identity hash, which each kept child records as its
                // parentId.
                final int parentId = System.identityHashCode(current);
                for (StackTraceStat stat : children.values()) {
                    if (stat.getCount() > baseLine) {
                        stat.setParentId(parentId);
                        stack.add(stat);
                    }
                }
                current.resetChildren();
            }
        }
        return result;
    }
}

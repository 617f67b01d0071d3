package com.taobao.eagleeye;

import com.taobao.eagleeye.rule.Scenario;

import java.util.Map;

/**
 * The context of a trace or of one RPC in it. The current one is kept per thread; a client RPC's context
 * points at the context it was started in, which becomes current again when the RPC ends.
 */
public class RpcContext_inner extends AbstractContext {

    private static final ThreadLocal<RpcContext_inner> threadLocal = new ThreadLocal<RpcContext_inner>();

    final RpcContext_inner parentRpc;

    /**
     * the parameters the traced call was entered with
     */
    Object[] enterParams;

    Long delay0;

    Long delay1;

    /**
     * the local call running now, if any
     */
    LocalContext_inner localContext;

    private int childRpcIdx = 0;

    RpcContext_inner(String traceId, String rpcId, RpcContext_inner parentRpc) {
        super(traceId, rpcId);
        this.parentRpc = parentRpc;
    }

    /**
     * @return the context of the current thread, or null
     */
    public static RpcContext_inner get() {
        return threadLocal.get();
    }

    static void set(RpcContext_inner ctx) {
        if (ctx == null) {
            threadLocal.remove();
        } else {
            threadLocal.set(ctx);
        }
    }

    /**
     * @return the rpc id of the next RPC this context starts: rpcId.1, rpcId.2, ...
     */
    synchronized String nextChildRpcId() {
        return rpcId + "." + (++childRpcIdx);
    }

    public Long getDelay0() {
        return delay0;
    }

    public Long getDelay1() {
        return delay1;
    }

    public long getLocalCtxStartTime() {
        LocalContext_inner local = localContext;
        return local != null ? local.startTime : startTime;
    }

    public void putUserData(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }
    }

    /**
     * imports user data in its printable form, as the EagleEye-UserData header carries it: k1=v1&k2=v2
     */
    public void importPrintableUserData(String userDataString) {
        if (EagleEyeCoreUtils.isBlank(userDataString)) {
            return;
        }
        for (String entry : userDataString.split("&")) {
            int index = entry.indexOf('=');
            if (index > 0) {
                putUserData(entry.substring(0, index).trim(), entry.substring(index + 1).trim());
            }
        }
    }

    /**
     * @return the user data in its printable form, k1=v1&k2=v2
     */
    public String exportPrintableUserData() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : userData.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * gives a new trace the scenario that EagleEyeConfig's scenario mapping names for its service, or its trace name
     */
    public void handleScenario() {
        Map<String, String> mapping = EagleEyeConfig.getScenarioMapping();
        String name = mapping.get(EagleEyeCoreUtils.defaultIfNull(serviceName, EagleEyeCoreUtils.defaultIfNull(traceName, "")));
        if (name != null) {
            addScenario(new Scenario(name, null, false, 0, true, true, false, false));
        }
    }
}

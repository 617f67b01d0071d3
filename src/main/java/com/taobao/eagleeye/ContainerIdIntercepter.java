package com.taobao.eagleeye;

/**
 * Carries this container's id (-DEAGLEEYE.CONTAINER.ID) to the servers it calls, as the user data "ci"; a server
 * keeps its caller's id as the local attribute "rci", which the RPC stats write beside the remote ip
 */
class ContainerIdIntercepter extends EagleEyeContextListener {
    private static final ContainerIdIntercepter instance = new ContainerIdIntercepter();
    private static final String CONTAINER_ID = EagleEyeCoreUtils.getSystemProperty("EAGLEEYE.CONTAINER.ID");

    static ContainerIdIntercepter getInstance() {
        return instance;
    }

    static boolean isContainerIdConfiged() {
        return EagleEyeCoreUtils.isNotBlank(CONTAINER_ID);
    }

    @Override
    public void afterRpcClientSend(RpcContext_inner context) {
        context.putUserData("ci", CONTAINER_ID);
    }

    @Override
    public void afterRpcServerRecv(RpcContext_inner context) {
        context.putLocalAttribute("rci", context.getUserData("ci"));
    }
}

/*
 * Stand-in for the Pandora container (a host program that is not rebuilt here): a reference to a registered service.
 */
package com.taobao.pandora.api.service.registry;

public class ServiceReference<T> {
    private final T service;

    public ServiceReference(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

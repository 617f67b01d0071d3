/*
 * Stand-in for the Pandora container (a host program that is not rebuilt here): finds the services registered in the container.
 */
package com.taobao.pandora.api.service.registry;

public interface RegistryService {

    <T> ServiceReference<T> findServiceReference(Class<T> serviceClass);
}

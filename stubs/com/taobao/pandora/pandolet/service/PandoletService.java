/*
 * Stand-in for the Pandora container (a host program that is not rebuilt here): the container's pandolet service.
 */
package com.taobao.pandora.pandolet.service;

import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.Pandolet;

import java.util.List;

public interface PandoletService {

    List<Pandolet> findPandolets(String moduleName);

    ResponseBuilder createResponseBuilder();
}

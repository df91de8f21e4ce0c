/*
 * Reads and writes the single HTTP Event Collector configuration stanza, converting between the
 * stored HttpEventCollectorConf and HttpEventCollectorDto through the mapper. Before anything is
 * mapped or persisted, updateConf checks every URI in the DTO against the security service's
 * denylist. One denied URI aborts the update, so nothing is written.
 */
package com.splunk.dbx.server.api.service.conf.impl;

import com.splunk.dbx.exception.UrlNotAllowedException;
import com.splunk.dbx.model.conf.HttpEventCollectorConf;
import com.splunk.dbx.model.repository.SingleStanzaRepository;
import com.splunk.dbx.server.api.mapper.HttpEventCollectorMapper;
import com.splunk.dbx.server.api.model.HttpEventCollectorDto;
import com.splunk.dbx.server.api.service.conf.SecurityService;

import java.util.List;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Lombok generates the static log field used below.
 */
@Slf4j
public class HttpEventCollectorConfService {

    private final SingleStanzaRepository singleStanzaRepository;
    private final HttpEventCollectorMapper httpEventCollectorMapper;
    private final SecurityService securityService;

    @Inject
    public HttpEventCollectorConfService(SingleStanzaRepository singleStanzaRepository,
                                         HttpEventCollectorMapper httpEventCollectorMapper, SecurityService securityService) {
        this.singleStanzaRepository = singleStanzaRepository;
        this.httpEventCollectorMapper = httpEventCollectorMapper;
        this.securityService = securityService;
    }

    /**
     * No name is needed: the repository resolves the one stanza from the HttpEventCollectorConf
     * class alone.
     */
    public HttpEventCollectorDto getConf() {
        var hecConf = singleStanzaRepository.getConf(HttpEventCollectorConf.class);
        return httpEventCollectorMapper.map(hecConf);
    }

    public void updateConf(HttpEventCollectorDto hecDto) {
        log.info("Updating HTTP Event Collector configuration");
        // Validation must come before updateConf so that a rejected URI leaves the stored
        // configuration untouched.
        validateUrlsIsNotDenied(hecDto.getUris());
        var hecConf = httpEventCollectorMapper.map(hecDto);
        singleStanzaRepository.updateConf(hecConf, HttpEventCollectorConf.class);
    }

    /**
     * Stops at the first denied URL and throws UrlNotAllowedException after logging it. An empty
     * list passes.
     */
    private void validateUrlsIsNotDenied(List<String> urls) {
        urls.forEach(url -> {
            var isDenied = securityService.isUrlDenied(url);
            if (isDenied) {
                log.error("feature=hec-configuration action=validate-url message=URL {} is not allowed, it is present in the denylist!", url);
                throw new UrlNotAllowedException();
            }
        });
    }
}

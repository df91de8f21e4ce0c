/*
 * Decides whether a URL points at a denied host. The host is taken from the URL with java.net.URL
 * and compared against the denylist held in the single SecurityConf stanza. Text that is not a
 * valid URL yields no host, so isUrlDenied returns false for it instead of throwing.
 */
package com.splunk.dbx.server.api.service.conf.impl;

import com.splunk.dbx.model.conf.SecurityConf;
import com.splunk.dbx.model.repository.SingleStanzaRepository;
import com.splunk.dbx.server.api.service.conf.SecurityService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SecurityServiceImpl implements SecurityService {

    private final SingleStanzaRepository singleStanzaRepository;

    @Inject
    public SecurityServiceImpl(SingleStanzaRepository singleStanzaRepository) {
        this.singleStanzaRepository = singleStanzaRepository;
    }

    @Override
    public boolean isUrlDenied(String url) {
        // For example, with the denylist entry " dbhost ", a URL whose host is DBHOST is denied,
        // because the entry is trimmed and compared ignoring case.
        return getHost(url)
                .filter(this::isPresentInDenylist)
                .isPresent();
    }

    private Optional<String> getHost(String urlAsText) {
        try {
            URL url = new URL(urlAsText);
            return Optional.of(url.getHost());
        } catch (MalformedURLException e) {
            return Optional.empty();
        }
    }

    private boolean isPresentInDenylist(String host) {
        SecurityConf securityConf = getConf();

        // The conf is read again on every call. Entries are trimmed, then compared to the host
        // ignoring letter case.
        return securityConf.getDenylist().stream()
                .map(String::trim)
                .anyMatch(host::equalsIgnoreCase);
    }

    private SecurityConf getConf() {
        return singleStanzaRepository.getConf(SecurityConf.class);
    }
}

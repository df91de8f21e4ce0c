package com.splunk.dbx.server.api.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A server's certificate in PEM.
 */
@Getter
@AllArgsConstructor
public class CertificateDto {

    private String certificate;
}

/*
 * Holds the role id, secret id and certificate given to a secrets manager strategy. Lombok
 * generates the builder, constructors, accessors, equality and toString.
 */
package com.splunk.dbx.server.secretsmanager;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SecretsManagerCredentials {
    private String roleId;
    private String secretId;
    private String certificate;

}

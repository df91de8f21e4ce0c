/*
 * A request body holding a keystore password, which must not be blank.
 */
package com.splunk.dbx.server.api.model;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Keystore {

    @NotBlank
    private String password;
}

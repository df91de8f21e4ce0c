package com.splunk.dbx.server.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.splunk.dbx.message.MessageEnum;

import java.util.Map;

import lombok.Getter;

/**
 * code is the MessageEnum constant's name; message is its text filled with the given arguments,
 * whose values must be strings.
 */
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorMessage {

    private final String code;
    private final String message;
    private String detail;

    public ErrorMessage(MessageEnum messageEnum, Map<String, Object> args) {
        this.code = messageEnum.getKey();
        this.message = messageEnum.getLocalizedMessage(args);
    }

    public ErrorMessage withDetail(String detail) {
        this.detail = detail;
        return this;
    }
}

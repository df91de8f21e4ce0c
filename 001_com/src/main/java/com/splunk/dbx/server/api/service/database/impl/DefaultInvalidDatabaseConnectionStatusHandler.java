/*
 * Turns a connection-check exception into a message by asking the rulebook service for a matching
 * rule. The rule's diagnosis and resolution fill the shared three-part format from the interface.
 */
package com.splunk.dbx.server.api.service.database.impl;

import com.splunk.dbx.server.api.service.database.InvalidDatabaseConnectionStatusHandler;
import com.splunk.dbx.service.rulebook.Rule;
import com.splunk.dbx.service.rulebook.RulebookLeverageService;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DefaultInvalidDatabaseConnectionStatusHandler implements InvalidDatabaseConnectionStatusHandler {

    private final RulebookLeverageService rulebookService;

    @Inject
    public DefaultInvalidDatabaseConnectionStatusHandler(RulebookLeverageService rulebookService) {
        this.rulebookService = rulebookService;
    }

    @Override
    public String interpretException(Exception exception) {
        log.debug("action=interpret_invalid_database_connection_status");
        Optional<Rule> optionalRule = rulebookService.getRuleForAnError(exception);
        // With a matching rule the text combines the exception message, diagnosis and resolution.
        // With no rule the bare exception message is returned, which is null when the exception
        // carries none.
        return optionalRule.map(rule -> buildConnectionFailureMessage(
                        exception.getMessage(),
                        rule.getDiagnosis(),
                        rule.getResolution()))
                .orElse(exception.getMessage());
    }
}

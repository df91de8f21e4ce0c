/*
 * Decorates another InvalidDatabaseConnectionStatusHandler so that connection failures that look
 * like a blocked outbound port get a dedicated diagnosis and troubleshooting message.
 * interpretException takes the root cause of the exception and tests it two ways: first against a
 * fixed set of exact (exception class, message) pairs, then for known timeout phrases in its
 * lowercased message. Only when neither matches is the exception passed to the delegate. The cause
 * set and message arguments are built once when the class is initialized, including the
 * documentation URL read from ServerConfig.
 */
package com.splunk.dbx.server.api.service.database.impl;

import com.splunk.dbx.connector.ServerConfig;
import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.server.api.service.database.InvalidDatabaseConnectionStatusHandler;
import com.splunk.dbx.utils.ExceptionUtil;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OutboundPortInvalidDatabaseConnectionStatusHandler implements InvalidDatabaseConnectionStatusHandler {

    /**
     * Matched by exact class and exact message through Cause equality, so subclasses or
     * differently worded messages of these types do not match here.
     */
    private static final Set<Cause> BLOCKED_OUTBOUND_PORT_CAUSES = initializeBlockedOutboundPortCauses();

    /**
     * Phrases are lowercase because they are compared against the lowercased root message, e.g.
     * "Connection timed out: connect" matches on "connection timed out".
     */
    private static final List<String> BLOCKED_OUTBOUND_PORT_MESSAGES = Stream.of("connect timed out", "connection timed out")
            .collect(Collectors.toList());

    private static final Map<String, Object> NEWLINE_ARGUMENT = Collections.singletonMap("newline", System.lineSeparator());

    private static final Map<String, Object> OUTBOUND_PORT_OPENING_INSTRUCTION_URL_ARGUMENT = Collections.singletonMap(
            "outboundPortDocumentationUrl",
            ServerConfig.INSTANCE.outboundPortOpeningInstructionUrl());

    /**
     * Merges both single-entry maps for the troubleshooting text; Collectors.toMap would throw on
     * a repeated key or a null value, so the two keys must stay distinct and the URL must be
     * non-null.
     */
    private static final Map<String, Object> TROUBLESHOOTING_MESSAGE_ARGUMENTS =
            Stream.of(NEWLINE_ARGUMENT, OUTBOUND_PORT_OPENING_INSTRUCTION_URL_ARGUMENT)
                    .flatMap(map -> map.entrySet().stream())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    private final InvalidDatabaseConnectionStatusHandler delegate;

    @Inject
    public OutboundPortInvalidDatabaseConnectionStatusHandler(InvalidDatabaseConnectionStatusHandler delegate) {
        this.delegate = delegate;
    }

    private static Set<Cause> initializeBlockedOutboundPortCauses() {
        Set<Cause> causes = new HashSet<>();
        causes.add(new Cause(SocketTimeoutException.class, "connect timed out"));
        causes.add(new Cause(ConnectException.class, "Operation timed out"));
        causes.add(new Cause(ConnectException.class, "Operation timed out (Connection timed out)"));
        // The Oracle exception is added by name only, so this class neither needs nor loads that
        // driver at compile time, and the entry is simply absent when the class cannot be found.
        buildCauseByName("oracle.net.nt.TimeoutInterruptHandler$IOReadTimeoutException", "Socket read timed out")
                .ifPresent(causes::add);
        return Collections.unmodifiableSet(causes);
    }

    /**
     * Helper function to build a Cause object by name
     * Returns an empty Optional if the class is not available on classpath
     *
     * @param className Class name of the Throwable
     * @param exceptionMessage Exception message
     * @return Optional of Cause object
     */
    private static Optional<Cause> buildCauseByName(String className, String exceptionMessage) {
        Class<? extends Throwable> exceptionClass;
        // Any failure to load the class, not only ClassNotFoundException, yields an empty result
        // instead of failing class initialization.
        try {
            //noinspection unchecked
            exceptionClass = (Class<? extends Throwable>) Class.forName(className);
        } catch (Exception e) {
            log.debug("Class {} not available on classpath", className);
            return Optional.empty();
        }
        return Optional.of(new Cause(exceptionClass, exceptionMessage));
    }

    @Override
    public String interpretException(Exception exception) {
        log.debug("action=interpret_invalid_database_connection_status");

        if (couldBeOutboundPortIssue(exception)) {
            log.debug("action=build_interpretation_for_outbound_port_issue");
            return buildConnectionFailureMessage(
                    exception.getMessage(),
                    MessageEnum.CONNECTION_ISSUE_OUTBOUND_PORT_BLOCKED_DIAGNOSIS.getLocalizedMessage(NEWLINE_ARGUMENT),
                    MessageEnum.CONNECTION_ISSUE_OUTBOUND_PORT_BLOCKED_TROUBLESHOOTING.getLocalizedMessage(TROUBLESHOOTING_MESSAGE_ARGUMENTS));
        }

        // Only reached when no outbound-port pattern matched; the delegate decides the message for
        // every other failure.
        return delegate.interpretException(exception);
    }

    private boolean couldBeOutboundPortIssue(Exception exception) {
        final Throwable rootThrowable = ExceptionUtil.getRootCause(exception, 100);
        // The exact-type check runs first; the message check also catches timeouts raised by
        // exception types not listed in the cause set.
        return causeMatchesOutboundPortIssue(rootThrowable) || messageMatchesOutboundPortIssue(rootThrowable);
    }

    private boolean causeMatchesOutboundPortIssue(Throwable rootThrowable) {
        if (rootThrowable == null) {
            return false;
        }
        return BLOCKED_OUTBOUND_PORT_CAUSES.contains(Cause.from(rootThrowable));
    }

    private boolean messageMatchesOutboundPortIssue(Throwable rootThrowable) {
        // A root cause without a message can only match through the exact-pair check above.
        if (rootThrowable == null || rootThrowable.getMessage() == null)
            return false;

        return BLOCKED_OUTBOUND_PORT_MESSAGES.stream().anyMatch(message ->
                rootThrowable.getMessage().toLowerCase().contains(message));
    }

    /**
     * Lombok-generated equals and hashCode compare both type and message, which is what lets the
     * HashSet lookup in causeMatchesOutboundPortIssue work on a freshly built Cause.
     */
    @EqualsAndHashCode
    @AllArgsConstructor
    private static class Cause {
        private final Class<? extends Throwable> type;
        private final String message;

        public static Cause from(Throwable throwable) {
            return new Cause(throwable.getClass(), throwable.getMessage());
        }
    }

}

/*
 * Guava EventBus subscriber for DeadEvent, which the bus posts when an event has no subscriber;
 * such events are only logged as warnings.
 */
package com.splunk.dbx.server.api.service.event;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeadEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(DeadEventHandler.class);

    @Subscribe
    public void handleDeadEvent(DeadEvent event) {
        logger.warn("action=handle_dead_event event={}", event);
    }
}

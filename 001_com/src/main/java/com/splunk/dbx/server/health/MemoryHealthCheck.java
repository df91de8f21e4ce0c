/*
 * Health check that always reports healthy without inspecting memory or anything else.
 */
package com.splunk.dbx.server.health;

import com.codahale.metrics.health.HealthCheck;

public class MemoryHealthCheck extends HealthCheck {
    @Override
    protected Result check() {
        return Result.healthy();
    }
}

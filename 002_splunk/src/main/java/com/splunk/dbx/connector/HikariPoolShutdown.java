/*
 * Shuts a Hikari pool down after giving in-use connections time to finish. gracefulShutdown polls
 * the pool's MXBean for active connections, soft-evicts them and sleeps between rounds, then
 * closes the data source whatever the count has reached.
 */
package com.splunk.dbx.connector;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HikariPoolShutdown {
    private static final Logger logger = LoggerFactory.getLogger(HikariPoolShutdown.class);

    private HikariPoolShutdown() {
    }

    public static void gracefulShutdown(HikariDataSource dataSource, int maxAttempts, int delay) {
        final HikariPoolMXBean poolManagement = dataSource.getHikariPoolMXBean();
        int attempts = 0;
        String poolName = dataSource.getPoolName();
        // Stops when no connection is active or after maxAttempts rounds. With maxAttempts 3 and a
        // delay of 500 ms, close comes after at most about 1.5 seconds of waiting; with
        // maxAttempts 0 the pool closes at once.
        while (poolManagement.getActiveConnections() > 0 && attempts < maxAttempts) {
            attempts++;
            logger.debug("action=graceful_pool_shutdown pool_name={} status=Running attempts={} max_attempts={}",
                poolName, attempts, maxAttempts);
            poolManagement.softEvictConnections();
            pause(delay);
        }
        dataSource.close();
        logger.debug("action=graceful_pool_shutdown pool_name={} status=Completed", poolName);
    }

    private static void pause(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so the loop and the final close
            // still run.
            Thread.currentThread().interrupt();
        }
    }
}

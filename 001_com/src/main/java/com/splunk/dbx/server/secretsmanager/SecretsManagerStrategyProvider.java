/*
 * Builds a map from type string to strategy once, at construction, from every strategy HK2
 * supplies. Calls to provide then only read that map, so an unknown type gets null.
 */
package com.splunk.dbx.server.secretsmanager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.glassfish.hk2.api.IterableProvider;

@Singleton
public class SecretsManagerStrategyProvider {
    private final Map<String, SecretsManagerStrategy> secretsManagerStrategies = new HashMap<>();

    @Inject
    public SecretsManagerStrategyProvider(IterableProvider<SecretsManagerStrategy> secretsManagerStrategies) {
        mapStrategies(secretsManagerStrategies);
    }

    public SecretsManagerStrategy provide(final String strategyType) {
         return secretsManagerStrategies.get(strategyType);
    }

    /**
     * When two strategies report the same type, the one iterated later replaces the earlier entry.
     */
    private void mapStrategies(IterableProvider<SecretsManagerStrategy> secretsManagerStrategies) {
        secretsManagerStrategies.iterator()
            .forEachRemaining(secretsManagerStrategy ->
                this.secretsManagerStrategies.put(secretsManagerStrategy.getType(), secretsManagerStrategy));
    }
}

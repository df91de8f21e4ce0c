/*
 * Indexes every injected secrets-engine strategy by the type it reports, once at construction, and
 * hands back the one registered for a requested engine type.
 */
package com.splunk.dbx.server.secretsmanager.hashicorp.engines;

import com.splunk.dbx.model.secretsmanager.HashiCorpSecretsEngine;

import java.util.EnumMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.glassfish.hk2.api.IterableProvider;

@Singleton
public class HashiCorpSecretsEngineStrategyProvider {
    /**
     * An EnumMap keyed by engine type, filled only in the constructor and only read afterwards.
     */
    private final Map<HashiCorpSecretsEngine, HashiCorpSecretsEngineStrategy> secretsEngineStrategies = new EnumMap<>(HashiCorpSecretsEngine.class);

    @Inject
    public HashiCorpSecretsEngineStrategyProvider(IterableProvider<HashiCorpSecretsEngineStrategy> secretsManagerStrategies) {
        mapStrategies(secretsManagerStrategies);
    }

    public HashiCorpSecretsEngineStrategy provide(HashiCorpSecretsEngine strategyType) {
        // Returns null when no strategy reported this type.
        return secretsEngineStrategies.get(strategyType);
    }

    private void mapStrategies(IterableProvider<HashiCorpSecretsEngineStrategy> secretsManagerStrategies) {
        secretsManagerStrategies
                .iterator()
                .forEachRemaining(engineStrategy -> secretsEngineStrategies.put(engineStrategy.getType(), engineStrategy));
    }
}

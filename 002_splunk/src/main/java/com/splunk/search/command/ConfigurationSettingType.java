/*
 * Names each configuration setting a command can report, gives its wire key through toString, and
 * says which protocol versions accept it; ConfigurationSettings uses canApply to filter settings
 * per version. Nine settings are V1 only, DISTRIBUTED and TYPE are V2 only, and GENERATING,
 * REQUIRED_FIELDS and STREAMING_PREOP apply to all versions.
 */
package com.splunk.search.command;

import java.util.EnumSet;

enum ConfigurationSettingType {
    CLEAR_REQUIRED_FIELDS ("clear_required_fields") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return V1_ONLY;
        }
    },
    DISTRIBUTED ("distributed") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return V2_ONLY;
        }
    },
    GENERATES_TIMEORDER ("generates_timeorder") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return V1_ONLY;
        }
    },
    GENERATING ("generating") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return ALL;
        }
    },
    LOCAL ("local") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return V1_ONLY;
        }
    },
    MAXINPUTS ("maxinputs") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return V1_ONLY;
        }
    },
    OVERRIDES_TIMEORDER ("overrides_timeorder") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return V1_ONLY;
        }
    },
    REQUIRED_FIELDS ("required_fields") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return ALL;
        }
    },
    REQUIRES_PREOP ("requires_preop") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return V1_ONLY;
        }
    },
    /**
     * Its key is "retainsevents"; code that matches settings by string must use that spelling.
     */
    RETAINEVENTS ("retainsevents") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return V1_ONLY;
        }
    },
    RUN_IN_PREVIEW ("run_in_preview") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return V1_ONLY;
        }
    },
    STREAMING ("streaming") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return V1_ONLY;
        }
    },
    STREAMING_PREOP ("streaming_preop") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return ALL;
        }
    },
    TYPE ("type") {
        @Override
        public EnumSet<ProtocolVersion> getSupportedProtocols() {
            return V2_ONLY;
        }
    };

    /**
     * These sets are declared after the constants, but constant bodies read them only when called,
     * after class initialization has assigned them, so they are never seen as null.
     */
    private static final EnumSet<ProtocolVersion> V1_ONLY = EnumSet.of(ProtocolVersion.V1);
    private static final EnumSet<ProtocolVersion> V2_ONLY = EnumSet.of(ProtocolVersion.V2);
    /**
     * allOf covers every ProtocolVersion constant, so a version added to that enum is included
     * here as well.
     */
    private static final EnumSet<ProtocolVersion> ALL = EnumSet.allOf(ProtocolVersion.class);

    private final String value;

    ConfigurationSettingType(String value) {
        this.value = value;
    }

    protected abstract EnumSet<ProtocolVersion> getSupportedProtocols();

    /**
     * Example: DISTRIBUTED.canApply(V1) is false, while GENERATING.canApply(V1) is true.
     */
    public boolean canApply(ProtocolVersion protocol) {
        return getSupportedProtocols().contains(protocol);
    }

    @Override
    public String toString() {
        return value;
    }
}

/*
 * Records the state of an encryption migration: one status for upgrade, one for downgrade and an
 * OnError setting, mapped to the JSON keys upgrade, downgrade and onError. Its ApiPath names one
 * fixed entry rather than an entityId template like the connection classes use. Each getter and
 * setter pairs its value with a custom serializer or deserializer, so those converters decide the
 * JSON form of all three values, not Jackson's default handling.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.converter.MigrationStatusDeserializer;
import com.splunk.dbx.model.converter.MigrationStatusSerializer;
import com.splunk.dbx.model.converter.OnErrorDeserializer;
import com.splunk.dbx.model.converter.OnErrorSerializer;

@ApiPath("configs/conf-dbx-migration/encryption")
public class EncryptionMigrationConf extends DotConfBase {

    @JsonProperty("upgrade")
    private MigrationStatus upgradeStatus;

    @JsonProperty("downgrade")
    private MigrationStatus downgradeStatus;

    @JsonProperty("onError")
    private OnError onError;

    @JsonSerialize(using = MigrationStatusSerializer.class)
    public MigrationStatus getUpgradeStatus() {
        return upgradeStatus;
    }

    @JsonDeserialize(using = MigrationStatusDeserializer.class)
    public void setUpgradeStatus(MigrationStatus status) {
        this.upgradeStatus = status;
    }

    @JsonSerialize(using = MigrationStatusSerializer.class)
    public MigrationStatus getDowngradeStatus() {
        return downgradeStatus;
    }

    @JsonDeserialize(using = MigrationStatusDeserializer.class)
    public void setDowngradeStatus(MigrationStatus status) {
        this.downgradeStatus = status;
    }

    @JsonSerialize(using = OnErrorSerializer.class)
    public OnError getOnError() {
        return onError;
    }

    @JsonDeserialize(using = OnErrorDeserializer.class)
    public void setOnError(OnError onError) {
        this.onError = onError;
    }
}

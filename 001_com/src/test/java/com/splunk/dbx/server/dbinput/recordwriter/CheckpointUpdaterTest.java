/*
 * Checks that CheckpointUpdater does not overwrite a rising input's checkpoint that changed in the
 * store while a batch was being read. RisingTask keeps its checkpoint in a plain field, so the
 * test can both read it and replace it between calls. processBatch drives the updater in the order
 * beforeBatchReading, then afterRecordProcessing once per record. The test then swaps the stored
 * checkpoint and calls afterBatchWriting.
 */
package com.splunk.dbx.server.dbinput.recordwriter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.dbinput.recordreader.RisingInputRecordHeader;
import com.splunk.dbx.server.dbinput.task.DbInputTask;
import com.splunk.dbx.server.task.Checkpoint;
import com.splunk.dbx.server.task.DefaultCheckpoint;

import java.util.Date;

import org.easybatch.core.record.Batch;
import org.easybatch.core.record.GenericRecord;
import org.easybatch.core.record.Record;
import org.junit.jupiter.api.Test;

class CheckpointUpdaterTest {

    /** A rising input whose checkpoint store is a field. */
    static class RisingTask extends DbInputTask {
        /**
         * Starts at value "3" with column type 4; loadCheckpoint returns this field and
         * saveCheckpoint replaces it, so the test sees every save.
         */
        Checkpoint stored = new DefaultCheckpoint().withCheckpointValue("3").withColumnType(4);

        RisingTask() {
            // Only the conf below is supplied; all the other constructor arguments are null.
            super(null, null, inputConf(), null, null, null);
        }

        private static InputConf inputConf() {
            InputConf conf = new InputConf();
            conf.setName("rise");
            conf.setInputMode(InputConf.InputMode.rising);
            return conf;
        }

        @Override
        public Checkpoint loadCheckpoint() {
            return stored;
        }

        @Override
        public Checkpoint saveCheckpoint(String value, Integer type) {
            stored = new DefaultCheckpoint().withCheckpointValue(value).withColumnType(type);
            return stored;
        }
    }

    private static Batch processBatch(CheckpointUpdater updater, String... risingValues) {
        updater.beforeBatchReading();
        Batch batch = new Batch();
        for (String value : risingValues) {
            // The rising column value travels in the header; the payload "event" is not looked at
            // by this test.
            Record<String> record = new GenericRecord<>(new RisingInputRecordHeader(1L, "rise", new Date(), value), "event");
            // The same record stands for both the input and the output of processing.
            updater.afterRecordProcessing(record, record);
            batch.addRecord(record);
        }
        return batch;
    }

    @Test
    void aCheckpointChangedWhileTheBatchRanIsLeftAsItIs() {
        RisingTask task = new RisingTask();
        CheckpointUpdater updater = new CheckpointUpdater(task);
        Batch batch = processBatch(updater, "4", "5");

        // The batch read "4" and "5" after starting from "3"; replacing the stored checkpoint with
        // "100" mimics a change made during the batch, and the assert expects "100" to remain
        // instead of being overwritten with "5".
        task.stored = new DefaultCheckpoint().withCheckpointValue("100").withColumnType(4);
        updater.afterBatchWriting(batch);

        assertEquals("100", task.stored.getValue());
    }
}

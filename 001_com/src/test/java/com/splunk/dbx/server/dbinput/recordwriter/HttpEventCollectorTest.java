/*
 * Checks how HttpEventCollector splits a stream of events into uploads under a 100-byte content
 * limit. uploadEventBatch is overridden to record each body it would post, so nothing goes over
 * the network.
 */
package com.splunk.dbx.server.dbinput.recordwriter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.easybatch.core.record.Header;
import org.easybatch.core.record.Record;
import org.easybatch.core.record.StringRecord;
import org.junit.jupiter.api.Test;

class HttpEventCollectorTest {

    @Test
    void eventsArePostedInBatchesOfAtMostTheContentLimitAndAnOversizedEventIsLeftOut() throws Exception {
        List<String> posted = new ArrayList<>();
        HttpEventCollector collector = new HttpEventCollector("http://127.0.0.1:1/services/collector/event", "Splunk t",
                100, 0, null, null, 60_000) {
            @Override
            protected void uploadEventBatch(byte[] content, int recordCount) {
                posted.add(new String(content, StandardCharsets.UTF_8));
            }
        };
        // Sizes 60 and 40 fill exactly 100 and go out together; 101 exceeds the limit on its own
        // and is left out; 30 makes a second upload. Bodies are the events joined with no
        // separator.
        Iterator<Record> events = Stream.of("a".repeat(60), "b".repeat(40), "c".repeat(101), "d".repeat(30))
                .map(event -> (Record) new StringRecord(new Header(1L, "s", new Date()), event)).iterator();

        collector.uploadEvents(events);

        assertEquals(List.of("a".repeat(60) + "b".repeat(40), "d".repeat(30)), posted);
    }
}

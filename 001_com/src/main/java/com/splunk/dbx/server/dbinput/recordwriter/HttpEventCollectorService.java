/*
 * Holds the collector configuration and a RoundRobinLoadBalancer, and sends each batch of records
 * to whichever collector the balancer picks at the time of the call. Picking can block while the
 * balancer waits between passes, and when no collector becomes usable, uploadEvents throws
 * IOException instead of returning a count.
 */
package com.splunk.dbx.server.dbinput.recordwriter;

import com.splunk.dbx.model.conf.HttpEventCollectorConf;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.easybatch.core.record.Record;

public class HttpEventCollectorService {

    private final HttpEventCollectorConf hecConfiguration;
    private final RoundRobinLoadBalancer roundRobinLoadBalancer;

    public HttpEventCollectorService(HttpEventCollectorConf hecConfiguration, RoundRobinLoadBalancer roundRobinLoadBalancer) {
        this.hecConfiguration = hecConfiguration;
        this.roundRobinLoadBalancer = roundRobinLoadBalancer;
    }

    public long uploadEvents(Iterator<Record> iterator) throws IOException {
        // Each call asks the balancer anew, so consecutive batches can go to different collectors.
        HttpEventCollector collector = roundRobinLoadBalancer.getCollector()
                .orElseThrow(() -> new IOException("There are no Http Event Collectors available at this time."));
        return collector.uploadEvents(iterator);
    }

    public HttpEventCollectorConf getHecConfiguration()
    {
        return hecConfiguration;
    }

    public List<HttpEventCollector> getCollectors() {
        return roundRobinLoadBalancer.getCollectors();
    }
}

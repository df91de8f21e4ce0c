/*
 * Packs string event records into UTF-8 request bodies no larger than maxLength and posts them to
 * one HEC endpoint through a shared HTTP client. uploadEvents fills a buffer and hands it to
 * uploadEventBatch whenever the next event would overflow it, then posts the remainder at the end.
 * uploadEventBatch retries 503 responses with growing sleeps and records back pressure, which it
 * clears on a 200. hasBackPressure reports that state for backPressureGracefulTime milliseconds
 * after the last 503. isHealthy probes the endpoint with an empty post.
 */
package com.splunk.dbx.server.dbinput.recordwriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.easybatch.core.record.Record;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides good enough interface to interact with an HEC endpoint.
 * It manages tokens and backpressure
 *
 */
public class HttpEventCollector {

    private static final Logger logger = LoggerFactory.getLogger(HttpEventCollector.class);

    /**
     * Exclusive upper bound, in milliseconds, of the random jitter added to the 500 ms base retry
     * delay.
     */
    private static final int RETRY_BACKOFF_PERIOD = 500;

    private final String token;
    private final String hecUrl;
    private final long maxLength;
    private final CloseableHttpClient httpClient;
    private final int maxRetryWhenHecUnavailable;
    /**
     * Count of 503 responses since the state was last cleared; a value above zero means back
     * pressure is in effect.
     */
    private final AtomicLong backPressure = new AtomicLong(0);
    /**
     * Wall-clock milliseconds of the latest 503, or 0 when cleared; hasBackPressure measures the
     * grace window from it.
     */
    private final AtomicLong lastBackPressureTime = new AtomicLong(0);
    private final long backPressureGracefulTime;

    private static final Charset charset = StandardCharsets.UTF_8;
    private final String appVersion;
    private final String appName;

    public HttpEventCollector(String uri, String token, long maxLength,
                              int maxRetryWhenHecUnavailable, CloseableHttpClient httpClient,
                              String appVersion, long backPressureGracefulTime) {
        this.token = token;
        this.hecUrl = uri;
        this.maxLength = maxLength;
        this.httpClient = httpClient;
        this.maxRetryWhenHecUnavailable = maxRetryWhenHecUnavailable;
        this.appVersion = appVersion;
        this.backPressureGracefulTime = backPressureGracefulTime;
        // Sent as a header only when appVersion is non-null.
        appName = "Splunk DB Connect";
    }

    /**
     * Uploads events to Splunk through HEC service.
     *
     * Events longer than {@link HttpEventCollector#maxLength} are skipped with a warning log
     * indicating that the event was not uploaded to Splunk
     *
     * @param iterator is the iterator to access event record
     * @return content length in byte(s) of the last uploaded batch
     */
    public long uploadEvents(Iterator<Record> iterator) throws IOException {
        logger.info("action=hec_upload_events");
        // One buffer is reused across posts via reset. Its size at the end is therefore the length
        // of the last body posted, and that is the value the method returns.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        long currentContentLength = 0L;
        int recordCount = 0;

        while (iterator.hasNext()) {
            Record<String> eventRecord = iterator.next();
            byte[] byteContent = eventRecord.getPayload().getBytes(charset);

            // Events longer than maxLength can never fit in a body and are dropped after a
            // warning; an event exactly maxLength long is accepted.
            if (byteContent.length > maxLength) {
                ignoreOverSizedEvent(byteContent);
            } else if (currentContentLength + byteContent.length <= maxLength) {
                outputStream.write(byteContent);
                currentContentLength += byteContent.length;
                recordCount++;
            } else {   // Post a batch of reaches the max size allowed
                // The full buffer is posted before the current event is written, so the event
                // opens the next body rather than being dropped.
                uploadEventBatch(outputStream.toByteArray(), recordCount);
                outputStream.reset();
                outputStream.write(byteContent);
                currentContentLength = byteContent.length;
                recordCount = 1;
            }
        }

        // Nothing is posted when the iterator was empty or every event was oversized, and the
        // method then returns 0.
        if (outputStream.size() > 0) { // Post the rest
            uploadEventBatch(outputStream.toByteArray(), recordCount);
        }

        return outputStream.size();
    }

    protected void ignoreOverSizedEvent(byte[] event) {
        // An ignored event is always longer than maxLength, so a prefix of at most 100 bytes lies
        // within it. The prefix may cut a multi-byte character.
        int eventSummaryLength = (int) Math.min(100, maxLength);
        String summary = new String(event, 0, eventSummaryLength, StandardCharsets.UTF_8);
        logger.warn("action=event_ignored_because_of_exceeding_hec_limit event_length={} hec_max_content_length={} event={}...",
                event.length, maxLength, summary);
    }

    protected void uploadEventBatch(byte[] content, int recordCount) throws IOException {
        logger.info("action=hec_upload_event_batch record_count={}", recordCount);
        HttpPost request = new HttpPost(hecUrl);
        request.setEntity(new ByteArrayEntity(content));
        // When built by HttpEventCollectorConfigurer, the token already carries the "Splunk "
        // prefix.
        request.setHeader("Authorization", token);
        if (appVersion != null) {
            request.addHeader("__splunk_app_name", appName);
            request.addHeader("__splunk_app_version", appVersion);
        }

        // The same request is sent up to maxRetryWhenHecUnavailable + 1 times, and only a 503
        // leads to another attempt.
        for (int i = 0; i <= maxRetryWhenHecUnavailable; i++) {
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                StatusLine status = response.getStatusLine();
                int statusCode = status.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    logger.debug("action=hec_upload_event_batch_success batch_size={}", recordCount);
                    clearBackPressure();
                    break;
                } else if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                    logBackPressure();

                    // On the final attempt a 503 ends the upload with an IOException instead of
                    // sleeping. For example, with 3 retries, attempts 0 to 2 sleep and attempt 3
                    // throws.
                    if (i == maxRetryWhenHecUnavailable) {
                        throw new IOException(String
                                .format("HEC service %s is still unavailable after maximum %d retries. Stop ingesting data.",
                                        hecUrl, maxRetryWhenHecUnavailable));
                    }
                    sleepBeforeRetry(i);
                } else {
                    // Any status other than 200 or 503 logs the whole body and fails at once,
                    // without retrying.
                    String events = new String(content, StandardCharsets.UTF_8);
                    logger.error("action=hec_upload_event_batch status=failed events={}", events);
                    throw new IOException(String
                            .format("Failed to post to %s, HTTP Error %d, HEC response body: %s, trace: %s", hecUrl,
                                    status.getStatusCode(), EntityUtils.toString(response.getEntity()), response));
                }
                // Drains the entity of a 503 response before the next attempt. The 200 path leaves
                // the loop through break and skips this step.
                EntityUtils.consume(response.getEntity());
            }
        }
    }

    protected void sleepBeforeRetry(int retry) {
        try {
            // base delay plus random jitter, growing quadratically with the retry number
            Duration delayFactor = Duration.ofMillis(
                    500 + ThreadLocalRandom.current().nextInt(RETRY_BACKOFF_PERIOD));
            // Example: retry 0 sleeps 500–999 ms, retry 1 four times that (2000–3996 ms), and
            // retry 2 nine times that (4500–8991 ms).
            long duration = delayFactor.toMillis() * (long) Math.pow((retry + 1), 2);
            logger.warn("Retry when HEC is unavailable, retry_number={}, sleep_duration={}", retry + 1, duration);
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            logger.warn("InterruptedException happened when retrying to send data to HEC");
            // Restores the interrupt flag for callers; the retry loop itself still goes on to the
            // next attempt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Check if HEC reported back pressure within the graceful time.
     *
     * @return boolean result
     */
    public boolean hasBackPressure() {
        // Example with a 60 000 ms window: a 503 at time T keeps this true until T + 60 000. After
        // that, the first call clears the state and returns false.
        if (backPressure.get() > 0) {
            long timeSpentInBackPressure = (System.currentTimeMillis() - lastBackPressureTime.get());
            if (timeSpentInBackPressure < backPressureGracefulTime) {
                return true;
            }
            // We become healthy again
            clearBackPressure();
        }
        return false;
    }

    /**
     * Check if HEC server healthy or not, return true if successful.
     *
     * @return boolean result
     */
    public boolean isHealthy() {
        HttpPost request = new HttpPost(hecUrl);
        // Sends an empty body with the same Authorization header that uploads use, and inspects
        // only the status code.
        request.setEntity(new ByteArrayEntity(new byte[0]));
        request.setHeader("Authorization", token);

        boolean isHealthy = true;
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // An empty body is answered with 400 by a healthy HEC, so 400 counts as healthy
            if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_BAD_REQUEST) {
                logger.warn("action=hec_health status=unhealthy response_code={}", statusCode);
                isHealthy = false;
            }
            EntityUtils.consume(response.getEntity());
        } catch (IOException e) {
            // An IOException, such as a connection failure, counts as unhealthy instead of
            // propagating.
            logger.warn("action=hec_health status=unhealthy", e);
            isHealthy = false;
        }
        return isHealthy;
    }

    public long getBackPressureGracefulTime() {
        return this.backPressureGracefulTime;
    }

    public String getToken() {
        return this.token;
    }

    public String getHecUrl() {
        return this.hecUrl;
    }

    public long getMaxLength() {
        return this.maxLength;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getAppName() {
        return this.appName;
    }

    /**
     * Each 503 increments the counter and restarts the grace window from now.
     */
    private void logBackPressure() {
        backPressure.getAndIncrement();
        lastBackPressureTime.set(System.currentTimeMillis());
    }

    /**
     * Runs on a 200 and when the grace window has expired, and resets both values together.
     */
    private void clearBackPressure() {
        backPressure.set(0);
        lastBackPressureTime.set(0L);
    }
}

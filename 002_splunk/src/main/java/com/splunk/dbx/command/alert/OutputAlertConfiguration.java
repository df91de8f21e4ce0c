/*
 * Reads an output alert's JSON payload into an immutable set of connection, owner, output and
 * results-file settings. The constructor parses the stream once and pulls each value from the
 * tree. Every value is mandatory, and the first missing one aborts construction with a
 * JsonParseException that names it. The output name comes from an OutputFieldParserImpl wrapped
 * around a plain OutputFieldParser, which looks for the output_name key.
 */
package com.splunk.dbx.command.alert;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.dbx.exception.ConfReadException;

import java.io.IOException;
import java.io.InputStream;

public class OutputAlertConfiguration {
    public static final String SERVER_URI = "server_uri";
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false);
    private static final String SESSION_KEY = "session_key";
    private static final String OWNER_KEY = "owner";
    private static final String RESULTS_FILE = "results_file";
    private final String serverUri;
    private final String sessionKey;
    private final String owner;
    private final String output;
    private final String resultsFilePath;

    public OutputAlertConfiguration(InputStream inputStream)
            throws IOException, ConfReadException {
        // The extraction order decides which missing field is reported: server URI first, then
        // session key, owner, output name and results file.
        JsonNode jsonNode = MAPPER.readTree(inputStream);
        this.serverUri = extractField(jsonNode, SERVER_URI);
        this.sessionKey = extractField(jsonNode, SESSION_KEY);
        this.owner = extractField(jsonNode, OWNER_KEY);
        this.output = extractOutputField(jsonNode);
        this.resultsFilePath = extractField(jsonNode, RESULTS_FILE);

    }

    public String getResultsFilePath() {
        return resultsFilePath;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getOwner() {
        return owner;
    }

    public String getOutput() {
        return output;
    }

    public String getSplunkdUri() {
        return this.serverUri;
    }

    private JsonParser getParser() {
        return MAPPER.getDeserializationContext().getParser();
    }

    /**
     * findValue searches the whole tree, nested objects included, and returns the first match, so
     * a key that appears only inside a nested object also satisfies the check. Non-text values go
     * through asText; for example, the number 8089 becomes "8089".
     */
    private String extractField(JsonNode jsonNode, String nodeName) throws JsonParseException {
        JsonNode node = jsonNode.findValue(nodeName);
        if (node == null) {
            throw new JsonParseException(getParser(),
                    String.format("Unable to parse config '%s' node is mandatory", nodeName));
        }
        return node.asText();
    }

    /**
     * A null from the parser chain means output_name appears nowhere in the tree, which is
     * reported like any other missing mandatory field.
     */
    private String extractOutputField(JsonNode jsonNode) throws JsonParseException {
        String ret = new OutputFieldParserImpl(new OutputFieldParser(jsonNode)).extractOutputField();
        if (ret != null) {
            return ret;
        }
        throw new JsonParseException(getParser(),
                "Unable to parse config 'output_name' node is mandatory");
    }

    @Override
    public String toString() {
        return "OutputAlertConfiguration{" +
                "serverUri='" + serverUri + '\'' +
                ", sessionKey='" + sessionKey + '\'' +
                ", owner='" + owner + '\'' +
                ", output='" + output + '\'' +
                ", resultsFilePath='" + resultsFilePath + '\'' +
                '}';
    }
}

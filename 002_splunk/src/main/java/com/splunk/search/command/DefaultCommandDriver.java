/*
 * Runs one search command call under protocol version 1, where the first process argument picks
 * getinfo or execute and the rest become the command's arguments. From the command's input stream
 * it reads a colon-separated header up to the first blank line. It then loads the info.csv file
 * next to the header's infoPath and combines both into Metadata and SearchInfo for a
 * CommandContext. Getinfo writes the command's configuration through a DefaultWriteHandler, while
 * execute hands the rest of the same reader, the CSV body, to the command. Any failure is reported
 * through the write handler and rethrown as CommandException.
 */
package com.splunk.search.command;

import com.splunk.search.support.CommandException;
import com.splunk.search.support.Metadata;
import com.splunk.search.support.Record;
import com.splunk.search.support.SearchInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultCommandDriver implements CommandDriver {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultCommandDriver.class);
    /**
     * Only V1 is used here, so the action argument must equal V1's getinfo or execute token, not
     * the lower-case V2 ones.
     */
    private static final ProtocolVersion VERSION = ProtocolVersion.V1;

    private final String action;
    private final List<String>  args;
    /**
     * Build from main method's parameters.
     *
     * @param args arguments
     */
    DefaultCommandDriver(String[] args) {
        // {action}[{arguments}]
        if(args == null || args.length == 0) {
            throw new IllegalArgumentException("Arguments must not be null or empty");
        }
        // The action is not checked here; an unknown one is rejected later, in buildMetadata,
        // after the header has been read.
        this.action = args[0];
        // Everything after the action, possibly nothing, is copied into a fixed-size list, so
        // later changes to the caller's array do not show here.
        this.args = Arrays.asList(Arrays.copyOfRange(args, 1, args.length));
    }

    private SearchInfo composeSearchInfo(
            final Map<String, String> inputHeader,
            final Map<String, String> searchResultsInfo,
            final List<String> args) {
        // Sid, splunkVersion and infoPath come from the input header and the rest from info.csv; a
        // key missing from either map leaves that property null. The same argument list is stored
        // as both parsed and raw arguments.
        SearchInfo searchInfo = new SearchInfo();
        searchInfo.setApp(searchResultsInfo.get("ppc_app"));
        searchInfo.setArgs(args);
        searchInfo.setRawArgs(args);
        // The dispatch directory is the folder that holds the info path, e.g. "/d/1/info.csv"
        // gives "/d/1".
        searchInfo.setDispatchDir(getParentDir(inputHeader.get("infoPath")));
        searchInfo.setEarliestTime(searchResultsInfo.get("rt_earliest"));
        searchInfo.setLatestTime(searchResultsInfo.get("rt_latest"));
        searchInfo.setOwner("");
        searchInfo.setSessionKey(searchResultsInfo.get("auth_token"));
        searchInfo.setSid(inputHeader.get("sid"));
        searchInfo.setSplunkdUri(searchResultsInfo.get("splunkd_uri"));
        searchInfo.setSplunkVersion(inputHeader.get("splunkVersion"));
        searchInfo.setUsername(searchResultsInfo.get("ppc_user"));
        return searchInfo;
    }

    /**
     * Makes info.csv column names usable as keys: one leading underscore is dropped and dots
     * become underscores, e.g. "_search.et" gives "search_et". Only the first underscore goes, so
     * "__x" becomes "_x".
     */
    private static String convertField(final String field) {
        String ret = field;
        // Eliminate any leading _ (e.g._raw)
        if (ret.charAt(0) == '_') {
            ret = ret.substring(1);
        }
        // Periods (.) should be replaced with underscores.
        return ret.replace('.', '_');
    }

    private static String getParentDir(final String filepath) {
        return filepath == null ? null : Paths.get(filepath).getParent().toString();
    }

    /**
     * Reads the info file as CSV with row 0 as the names and row 1 as the values; later rows are
     * ignored and fewer than two rows throws. A header longer than the data row maps the extra
     * names to null, e.g. header [a, b, c] with data [1, 2] yields c=null.
     */
    private static Map<String, String> parseSearchResultsInfo(final BufferedReader br) {
        final List<String[]> allLines = RecordHelper.parse(br);
        if (allLines == null) {
            throw new IllegalStateException("Error parsing search results info file, found null");
        }
        if (allLines.size() < 2) {
            throw new IllegalStateException(String.format("Error parsing search results info file, found %s lines", allLines.size()));
        }
        final Map<String, String> info = new HashMap<>();
        final String[] header = allLines.get(0);
        if (header == null) {
            throw new IllegalStateException("The header row must not be null");
        }
        final String[] dataRow = allLines.get(1);
        for (int i = 0; i < header.length; i++) {
            info.put(convertField(header[i]), i < dataRow.length ? dataRow[i] : null);
        }
        return info;
    }

    /**
     * Returns an empty map after a warning when the path is null or empty or the file cannot be
     * read, so callers always get a map and the SearchInfo fields taken from it stay null.
     */
    private Map<String, String> loadSearchResultsInfo(final String infoPath) {
        if (Util.isNullOrEmpty(infoPath)) {
            LOG.warn("Invalid search results info file path {}", infoPath);
            return Collections.emptyMap();
        }
        // Only the directory of infoPath matters: the file read is always info.csv beside it,
        // whatever name infoPath ends in.
        final Path path = Paths.get(infoPath).resolveSibling("info.csv");
        final String filepath = path.toString();
        LOG.debug("Search result info path={}", filepath);
        try (final BufferedReader br = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return parseSearchResultsInfo(br);
        } catch (FileNotFoundException fe) {
            LOG.warn("Search results info file {} does not exist.", filepath);
        } catch (IOException ie) {
            LOG.warn(String.format("Error reading file %s", filepath), ie);
        }
        return Collections.emptyMap();
    }

    private Metadata buildMetadata(final BufferedReader reader) throws IOException {
        // This must run before the body is read, because it takes the header lines from the same
        // reader that later yields the CSV body.
        final Map<String, String> inputHeader = readInputHeader(reader); // populate input header
        LOG.info("Input header={} action={}", inputHeader, action);
        // load info
        final Map<String, String> info = loadSearchResultsInfo(inputHeader.get("infoPath"));
        LOG.info("Search results info keys={}", info.keySet());

        // metadata
        final Metadata metadata = new Metadata();
        if (VERSION.getGetinfo().equals(action)) {
            metadata.setAction("getinfo");
        } else if (VERSION.getExecute().equals(action)) {
            metadata.setAction("execute");
        } else {
            throw new AssertionError("Unrecognized action: " + action);
        }
        // A missing preview entry parses as false; only "true", in any letter case, gives true.
        metadata.setPreview(Boolean.parseBoolean(inputHeader.get("preview")));
        metadata.setSearchInfo(composeSearchInfo(inputHeader, info, args));

        LOG.info("Metadata built for action={}", action);
        return metadata;
    }

    /**
     * URL-decodes header values as UTF-8, so "%3A" becomes ":" and "+" becomes a space; if the
     * charset exception is thrown, the text is returned unchanged.
     */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Parses "name:value" lines until a blank line or the end of the stream. A line without a
     * colon continues the previous value, decoded and appended with no separator, and such lines
     * before any name are dropped. A repeated name replaces the earlier value.
     */
    private static Map<String, String> readInputHeader(final BufferedReader reader) throws IOException {
        LOG.debug("Reading input header started");
        final Map<String, String> inputHeader = new HashMap<>();
        String name = null;
        String line;
        final StringBuilder value = new StringBuilder();
        while((line = reader.readLine()) != null) {
            if(Util.isNullOrEmpty(line)) {
                // an empty line means the end input header
                break;
            } else {
                // The limit of 2 splits on the first colon only, so values such as paths or URIs
                // may contain colons.
                final String[] items = line.split(":", 2);
                if(items.length == 2) {
                    if(name != null) {
                        // Each value is complete only when the next name starts, so it is stripped
                        // and stored here before the buffer is reset.
                        inputHeader.put(name, Util.stripToEmpty(value.toString()));
                    }
                    // a new value
                    name = items[0];
                    value.setLength(0);
                    value.append(decode(items[1]));
                } else if(name != null) {
                    // multiline
                    value.append(decode(line));
                }
            }
        }
        // The last entry has no following name to trigger its store, so it is saved after the
        // loop.
        if(name != null) {
            inputHeader.put(name, Util.stripToEmpty(value.toString()));
        }
        LOG.debug("Reading input header finished");
        return inputHeader;
    }

    private void doExecute(final SearchCommand command, WriteHandler writeHandler) throws IOException {
        // One reader wraps the input for both the header and the body, so the body starts exactly
        // where the header's blank line ended.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(command.getInput(), Util.DEFAULT_CHARSET));
        final Metadata metadata = buildMetadata(reader);
        CommandContext ctx = new CommandContext(command.getOptions(), metadata, VERSION);
        // Getinfo writes the command's configuration as metadata and never reads the body.
        if(VERSION.getGetinfo().equals(action)) {
            // GETINFO
            writeHandler.writeMetadata(command.buildConfiguration(ctx));
        } else if(VERSION.getExecute().equals(action)){
            // EXECUTE
            command.process(ctx, new OneshotSearchResults(reader), writeHandler);
        } else {
            throw new AssertionError("Unrecognized action: " + action);
        }

    }

    @Override
    public void execute(final SearchCommand command) {
        final String clsName = getClass().getName();
        LOG.info("{}.process started under protocol version=" + VERSION, clsName);
        WriteHandler writeHandler = null;
        try {
            // The handler is closed only on success. On any exception it reports the error, if it
            // was created, before the error is wrapped in CommandException, and close is not
            // called.
            writeHandler = new DefaultWriteHandler(command.getOutput());
            doExecute(command, writeHandler);
            writeHandler.close();
        } catch (Exception e) {
            if (writeHandler != null) {
                writeHandler.reportUnexpectedError(e);
            }
            throw new CommandException(e);
        }
        LOG.info("{}.process finished under protocol version=" + VERSION, clsName);
    }

    // Simple(no buffer) OneshotSearchResults impl
    private static class OneshotSearchResults implements SearchResults {
        /**
         * Both getters parse the whole remaining reader, and RecordHelper.parse closes it, so only
         * one call per instance can return data.
         */
        private final Reader reader;
        OneshotSearchResults(Reader reader){
            this.reader = reader;
        }
        @Override
        public Iterable<Record> getAsRecords() {
            return RecordHelper.decode(reader);
        }

        @Override
        public Iterable<List<String[]>> getAsTables() {
            // Returns one table holding every CSV row, the header row included.
            return Collections.singletonList(RecordHelper.parse(reader));
        }
    }
}

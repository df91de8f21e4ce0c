/*
 * Stands in for the host's search process in its part of the chunked search-command protocol
 * (version 2): it sends the getinfo chunk (searchinfo with args, raw_args, splunkd_uri,
 * session_key, username) and then execute chunks, with an optional CSV body, to a command's stdin
 * (spawning java -cp <classpath> <main class>) or to the query server's loopback socket, answers
 * every unfinished chunk the command writes with an empty execute chunk, and prints what comes back.
 *
 * Usage: ChunkedSearchDriver (--main <class> [--cp <classpath>] | --port <port>)
 *            --splunkd-uri <uri> --session-key <key> [--username <user>] [--app <app>]
 *            [--command <name>] [--csv <file>] [--] <search args...>
 */
package standin.searchhost;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host side of the chunked protocol: it sends one getinfo chunk, then the whole CSV body
 * in a single finished execute chunk, and answers each later unfinished reply with an empty
 * finished chunk until the command reports finished or the stream ends.
 */
public final class ChunkedSearchDriver {
    private static final ObjectMapper JSON = new ObjectMapper();

    private ChunkedSearchDriver() {}

    public static void main(String[] argv) throws Exception {
        Map<String, String> opts = new LinkedHashMap<>();
        List<String> args = new ArrayList<>();
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("--")) {
                args.addAll(List.of(argv).subList(i + 1, argv.length));
                break;
            } else if (argv[i].startsWith("--")) {
                opts.put(argv[i].substring(2), argv[++i]);
            } else {
                args.add(argv[i]);
            }
        }
        Process process = null;
        Socket socket = null;
        InputStream in;
        OutputStream out;
        if (opts.containsKey("port")) {
            socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(opts.get("port")));
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } else {
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            String cp = opts.getOrDefault("cp", System.getProperty("java.class.path"));
            process = new ProcessBuilder(java, "-cp", cp, opts.get("main"))
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            in = process.getInputStream();
            out = process.getOutputStream();
        }

        List<String> rawArgs = new ArrayList<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            rawArgs.add(eq > 0 && arg.matches("(?s).*\\s.*")
                    ? arg.substring(0, eq + 1) + '"' + arg.substring(eq + 1) + '"' : arg);
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("args", args);
        info.put("raw_args", rawArgs);
        info.put("command", opts.getOrDefault("command", ""));
        info.put("splunkd_uri", opts.get("splunkd-uri"));
        info.put("session_key", opts.get("session-key"));
        info.put("username", opts.getOrDefault("username", "admin"));
        info.put("owner", opts.getOrDefault("username", "admin"));
        info.put("app", opts.getOrDefault("app", "search"));
        info.put("sid", String.valueOf(System.currentTimeMillis() / 1000));
        // Fixed at 50000 here, whereas the real host takes maxresultrows from its configuration.
        info.put("maxresultrows", 50000);
        Map<String, Object> getinfo = new LinkedHashMap<>();
        getinfo.put("action", "getinfo");
        getinfo.put("preview", false);
        getinfo.put("searchinfo", info);
        write(out, getinfo, "");

        Map<String, Object> reply = readAndPrint(in);
        if (reply != null && !Boolean.TRUE.equals(reply.get("finished"))) {
            String body = opts.containsKey("csv")
                    ? new String(Files.readAllBytes(Paths.get(opts.get("csv"))), StandardCharsets.UTF_8) : "";
            // The whole body goes in one execute chunk marked finished, whereas the real host
            // sends records over several execute chunks and marks only the last one finished.
            write(out, Map.of("action", "execute", "finished", true), body);
            while ((reply = readAndPrint(in)) != null && !Boolean.TRUE.equals(reply.get("finished"))) {
                write(out, Map.of("action", "execute", "finished", true), "");
            }
        }
        if (socket != null) {
            socket.close();
        } else {
            out.close();
            System.out.println("exit status " + process.waitFor());
        }
    }

    private static void write(OutputStream out, Map<String, Object> metadata, String body) throws IOException {
        byte[] meta = JSON.writeValueAsBytes(metadata);
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        out.write(String.format("chunked 1.0,%d,%d\n", meta.length, data.length).getBytes(StandardCharsets.US_ASCII));
        out.write(meta);
        out.write(data);
        out.flush();
    }

    /**
     * Prints the chunk's metadata line and body; gives its metadata, or null at end of stream.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readAndPrint(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            header.write(c);
        }
        if (header.size() == 0) {
            return null;
        }
        String[] parts = header.toString(StandardCharsets.US_ASCII).trim().split(",");
        if (parts.length != 3 || !parts[0].startsWith("chunked")) {
            throw new IOException("Not a chunk header: " + header.toString(StandardCharsets.US_ASCII));
        }
        String meta = new String(in.readNBytes(Integer.parseInt(parts[1])), StandardCharsets.UTF_8);
        String body = new String(in.readNBytes(Integer.parseInt(parts[2])), StandardCharsets.UTF_8);
        System.out.println(meta);
        System.out.print(body);
        System.out.flush();
        return JSON.readValue(meta, Map.class);
    }
}

/*
 * Starts a Host on a free port over a temporary copy of stubs/content.tsv with the given lines
 * appended, then sends it HTTP requests. status and location keep the code and Location header of
 * the latest answer, so tests read them right after a call; redirects are not followed, so a 302
 * stays visible.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Starts the stand-in host on a free port, on the sample content plus the given lines, and talks HTTP to it. */
public class HostClient {
    public final Host host;
    private final String base;
    public int status;
    public String location;

    public HostClient(String... extraLines) throws Exception {
        Path content = Files.createTempFile("content", ".tsv");
        // A relative path, resolved from the working directory, so tests must run from the
        // directory holding stubs.
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/content.tsv")));
        lines.addAll(Arrays.asList(extraLines));
        Files.write(content, lines);
        host = new Host(content);
        // Port 0 lets the system choose a free port; start returns the one the host listens on.
        base = "http://127.0.0.1:" + host.start(0);
    }

    public String get(String path) throws IOException {
        return send(path, null);
    }

    public String post(String path, String form) throws IOException {
        return send(path, form);
    }

    /** The rows of the log, as the CSV download gives them, without its header. */
    public List<String> logRows() throws IOException {
        List<String> rows = new ArrayList<>(Arrays.asList(get("/plugins/servlet/instantsearch/tracking?CSVdownload=true").split("\n")));
        // Drops the header; a log with no rows gives an empty list.
        rows.remove(0);
        return rows;
    }

    private String send(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setDoOutput(true);
            // Writing a body makes HttpURLConnection send a POST.
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        status = connection.getResponseCode();
        location = connection.getHeaderField("Location");
        // For codes of 400 and above getInputStream throws, so the body is read from the error
        // stream.
        InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        Scanner scanner = new Scanner(body, "UTF-8").useDelimiter("\\A");
        // The \A delimiter makes the whole body one token; an empty body gives an empty string.
        return scanner.hasNext() ? scanner.next() : "";
    }

    public void stop() throws Exception {
        host.stop();
    }
}

// Stand-in for the online lyrics service that the player queries (LyricLoader: GET /cgi-bin/q?title=..&artist=..&raw=2&...).
// It answers from a folder of .lrc files. Start: java -cp target/classes LyricServer <port> <folder of .lrc files>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1 that answers the lyric query with
 * {@code <lrc_list uuid=".."><lrc title=".." artist=".."><content>LRC text</content></lrc>...</lrc_list>} (UTF-8),
 * listing the .lrc files of its folder whose title and artist contain the ones asked (ignoring case), exact titles first.
 * A file's title and artist are its [ti:] and [ar:] tags, else its name "artist - title.lrc" (or "title.lrc").
 */
public class LyricServer {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -cp target/classes LyricServer <port> <folder of .lrc files>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Lyrics server on http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/q, folder " + args[1]);
    }

    /** Starts the server (port 0 picks a free one: see getAddress().getPort()). */
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cgi-bin/q", ex -> answer(ex, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, File folder) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String title = q.getOrDefault("title", "").trim().toLowerCase();
        String artist = q.getOrDefault("artist", "").trim().toLowerCase();
        String uid = q.getOrDefault("uid", "");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lrc_list uuid=\"")
                .append(esc(uid.length() > 0 ? uid : UUID.randomUUID().toString())).append("\">\n");
        StringBuilder partial = new StringBuilder();
        int found = 0;
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".lrc"));
        if (files != null && (title.length() > 0 || artist.length() > 0)) {
            Arrays.sort(files);
            for (File f : files) {
                String text = read(f);
                String[] ta = titleArtist(f.getName(), text);
                if (ta[0].toLowerCase().contains(title) && ta[1].toLowerCase().contains(artist)) {
                    (ta[0].equalsIgnoreCase(title) ? xml : partial).append("<lrc title=\"").append(esc(ta[0])).append("\" artist=\"").append(esc(ta[1]))
                            .append("\"><content>").append(esc(text)).append("</content></lrc>\n");
                    found++;
                }
            }
        }
        xml.append(partial).append("</lrc_list>\n");
        System.out.println("lyric query title=\"" + title + "\" artist=\"" + artist + "\": " + found + " found");
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The text of an .lrc file: UTF-16 or UTF-8 by byte order mark, else UTF-8 if valid, else GBK. */
    static String read(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        if (b.length >= 2 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xFE) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
        }
        if (b.length >= 2 && (b[0] & 255) == 0xFE && (b[1] & 255) == 0xFF) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        }
        int skip = b.length >= 3 && (b[0] & 255) == 0xEF && (b[1] & 255) == 0xBB && (b[2] & 255) == 0xBF ? 3 : 0;
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b, skip, b.length - skip)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, Charset.forName("GBK"));
        }
    }

    /** {title, artist} from the [ti:]/[ar:] tags, else from the file name. */
    static String[] titleArtist(String fileName, String text) {
        String base = fileName.substring(0, fileName.length() - 4);
        int dash = base.indexOf(" - ");
        String title = tag(text, "ti");
        String artist = tag(text, "ar");
        if (title == null) {
            title = dash >= 0 ? base.substring(dash + 3).trim() : base.trim();
        }
        if (artist == null) {
            artist = dash >= 0 ? base.substring(0, dash).trim() : "";
        }
        return new String[] {title, artist};
    }

    private static String tag(String text, String name) {
        Matcher m = Pattern.compile("\\[" + name + ":([^\\]]*)\\]", Pattern.CASE_INSENSITIVE).matcher(text);
        return m.find() && m.group(1).trim().length() > 0 ? m.group(1).trim() : null;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

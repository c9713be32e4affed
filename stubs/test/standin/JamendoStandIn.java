/*
 * Answers the app's track list, track download and cover requests from a local JSON catalogue
 * rather than the live service. It handles one request per connection, serves each connection on a
 * pooled thread and closes it after the reply. start() opens the socket and runs the accept loop,
 * and stop() closes both.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Jamendo API and its image host, which can't be reached here: a small HTTPS
 * server (one GET a connection) on 127.0.0.1:443 for api.jamendo.com and imgjam1.jamendo.com. The test JVM reaches it through
 * the hosts file stubs/jamendo/hosts and trusts it through the key store that prepare-build.sh
 * makes (pom.xml's surefire argLine names both), so the app's URLs stay as written.
 * <ul>
 * <li>/v3.0/tracks/ lists the tracks of stubs/jamendo/catalogue.json under "results", honouring
 * limit, search (name, artist or album, any case) and order=popularity_week, each with its
 * audiodownload and album_image links;</li>
 * <li>/download/track/ID.mp3 is the track's duration of silent MP3 frames;</li>
 * <li>/albums/sN/ALBUM/covers/1.SIZE.jpg is a SIZE x SIZE cover in a colour taken from ALBUM.</li>
 * </ul>
 */
public final class JamendoStandIn {

    private static final Pattern TRACK = Pattern.compile("/download/track/(\\d+)\\.mp3");
    private static final Pattern COVER = Pattern.compile("/albums/s\\d+/(\\d+)/covers/1\\.(\\d+)\\.jpg");
    /** An MPEG-1 Layer III frame header: 128 kbit/s, 44.1 kHz, joint stereo, 417 bytes a frame. */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64};
    private static final int FRAME_SIZE = 417;

    private final ServerSocket server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JSONArray catalogue;

    private JamendoStandIn() throws Exception {
        catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/jamendo/catalogue.json")), StandardCharsets.UTF_8));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static JamendoStandIn start() throws Exception {
        JamendoStandIn standIn = new JamendoStandIn();
        standIn.executor.execute(standIn::accept);
        return standIn;
    }

    public void stop() throws IOException {
        server.close();
        executor.shutdownNow();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                executor.execute(() -> answer(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(Socket client) {
        try (Socket connection = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
            String target = in.readLine().split(" ")[1];
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // Headers are not needed.
            }
            int queryStart = target.indexOf('?');
            // The app's cover links hold "//"; the image host takes them as "/".
            String path = (queryStart < 0 ? target : target.substring(0, queryStart)).replaceAll("/+", "/");
            Matcher track = TRACK.matcher(path);
            JSONObject entry = track.matches() ? find(track.group(1)) : null;
            Matcher cover = COVER.matcher(path);
            OutputStream out = connection.getOutputStream();
            if (path.equals("/v3.0/tracks/") || path.equals("/v3.0/tracks")) {
                send(out, "200 OK", "application/json", tracks(query(queryStart < 0 ? null : target.substring(queryStart + 1))));
            } else if (entry != null) {
                // The body is silent MP3 frames lasting as long as the catalogue entry's duration,
                // where the live service sends the recorded track.
                send(out, "200 OK", "audio/mpeg", silence(entry.getInt("duration")));
            } else if (cover.matches()) {
                // The cover is one flat colour chosen by the album id modulo 12, not the album's
                // artwork.
                send(out, "200 OK", "image/jpeg", cover(Long.parseLong(cover.group(1)), Integer.parseInt(cover.group(2))));
            } else {
                send(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            // The client went away, or the catalogue is broken: the connection closes unanswered.
        }
    }

    /**
     * Only search, order and limit are read, and other parameters are ignored, such as the
     * client_id that the live API requires.
     */
    private byte[] tracks(Map<String, String> query) throws JSONException {
        String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject entry = catalogue.getJSONObject(i);
            String text = (entry.getString("name") + "\n" + entry.getString("artist_name") + "\n" + entry.getString("album_name")).toLowerCase(Locale.ROOT);
            if (text.contains(search)) {
                found.add(entry);
            }
        }
        if ("popularity_week".equals(query.get("order"))) {
            found.sort((a, b) -> Integer.compare(b.optInt("popularity_week"), a.optInt("popularity_week")));
        }
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        JSONArray results = new JSONArray();
        for (JSONObject entry : found.subList(0, Math.min(limit, found.size()))) {
            JSONObject result = new JSONObject(entry.toString());
            result.put("audiodownload", "https://api.jamendo.com/download/track/" + entry.getString("id") + ".mp3");
            result.put("album_image", "https://imgjam1.jamendo.com/albums/s120/" + entry.getString("album_id") + "/covers/1.100.jpg");
            results.put(result);
        }
        JSONObject headers = new JSONObject().put("status", "success").put("results_count", results.length());
        return new JSONObject().put("headers", headers).put("results", results).toString().getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject find(String id) throws JSONException {
        for (int i = 0; i < catalogue.length(); i++) {
            if (catalogue.getJSONObject(i).getString("id").equals(id)) {
                return catalogue.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    public static byte[] silence(int seconds) {
        int frames = (int) (seconds * 44100L / 1152);
        byte[] audio = new byte[frames * FRAME_SIZE];
        for (int f = 0; f < frames; f++) {
            System.arraycopy(FRAME_HEADER, 0, audio, f * FRAME_SIZE, FRAME_HEADER.length);
        }
        return audio;
    }

    private static byte[] cover(long albumId, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((albumId % 12) / 12f, 0.6f, 0.85f);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}

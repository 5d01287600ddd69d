package music;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import helpers.LevelReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the music recognition service: a small HTTP server on 127.0.0.1 that answers from
 * the catalogue in stubs/music/catalogue.json (read from the project folder). start(port) serves
 * on the port of the app's music_service_url string; stop() ends it.
 * POST /identify takes a 16-bit mono WAV, works out its dominant-frequency sequence and answers
 * the catalogue track whose melody matches it best, or no match. GET /media/{track id}.wav is the
 * track's preview, made from its melody; GET /media/{album or artist id}.png a plain cover in its
 * colour.
 * It also stands in for the music service's web API: POST /api/token gives the catalogue's client a
 * client-credentials token, and GET /v1/tracks/{id}, /v1/artists/{id}, /v1/albums/{id} and
 * /v1/artists/{id}/top-tracks answer for that bearer token (401 without it, 404 for an unknown id).
 */
public class MusicServer {

    public static final String CATALOGUE = "stubs/music/catalogue.json";
    /** Samples analysed at a time: 128 ms at 16 kHz. */
    private static final int FRAME = 2048;
    /** A frame whose RMS stays under this is quiet and has no note. */
    private static final int QUIET = 100;
    /** The share of a recording's notes that a track must play at the same time to be the answer. */
    private static final double MIN_SCORE = 0.7;
    /** Step, in ms, of the offsets in a melody that a recording is tried at. */
    private static final int SHIFT_MS = 16;

    /** The catalogue: note_ms, and the arrays artists, albums and tracks of items with their id. */
    static JSONObject catalogue;
    /** This server's origin, for the media URLs it answers. */
    static String origin;
    private static HttpServer server;
    /** The access token POST /api/token gives; new at each start. */
    private static String token;
    /** The requests the web API has had, token requests included. */
    public static int apiRequests;

    /** A handler that may throw what reading the catalogue throws. */
    interface Route {
        void handle(HttpExchange exchange) throws IOException, JSONException;
    }

    public static synchronized void start(int port) throws IOException {
        try {
            catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        origin = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/identify", MusicServer::identify);
        route("/media/", MusicServer::media);
        token = UUID.randomUUID().toString();
        route("/api/token", MusicServer::token);
        route("/v1/", MusicServer::webApi);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Serves the paths under path with route. */
    static void route(String path, Route route) {
        server.createContext(path, exchange -> {
            try {
                route.handle(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The artist, album or track with this id, or null. */
    static JSONObject find(String id) throws JSONException {
        for (String kind : new String[]{"artists", "albums", "tracks"}) {
            JSONObject item = find(kind, id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /** The item of this kind (artists, albums or tracks) with this id, or null. */
    static JSONObject find(String kind, String id) throws JSONException {
        JSONArray items = catalogue.optJSONArray(kind);
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static void identify(HttpExchange exchange) throws IOException, JSONException {
        byte[] wav = exchange.getRequestBody().readAllBytes();
        int rate = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(24);
        int[] heard = notes(LevelReader.samples(wav), rate);
        JSONArray tracks = catalogue.getJSONArray("tracks");
        JSONObject best = null;
        double bestScore = MIN_SCORE;
        for (int i = 0; i < tracks.length(); i++) {
            double score = score(heard, rate, tracks.getJSONObject(i).getJSONArray("melody"));
            if (score >= bestScore) {
                best = tracks.getJSONObject(i);
                bestScore = score;
            }
        }
        JSONObject answer = best == null
                ? new JSONObject().put("status", status(1001, "No track of the catalogue matches the recording."))
                : new JSONObject().put("status", status(0, "Success")).put("track", describe(best));
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject status(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("msg", message);
    }

    private static JSONObject describe(JSONObject track) throws JSONException {
        JSONObject album = find(track.getString("album"));
        JSONArray ids = track.getJSONArray("artists");
        JSONArray artists = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            artists.put(find(ids.getString(i)).getString("name"));
        }
        return new JSONObject().put("title", track.getString("name")).put("artists", artists)
                .put("album", album.getString("name")).put("release_date", album.getString("release_date"))
                .put("spotify_id", track.getString("id")).put("deezer_id", track.getString("deezer_id"))
                .put("youtube_id", track.getString("youtube_id"))
                .put("preview_url", origin + "/media/" + track.getString("id") + ".wav")
                .put("cover_url", origin + "/media/" + album.getString("id") + ".png");
    }

    /** The note (MIDI number) of each frame's strongest frequency, or -1 for a quiet frame. */
    static int[] notes(short[] pcm, int rate) {
        int[] notes = new int[pcm.length / FRAME];
        for (int f = 0; f < notes.length; f++) {
            double[] re = new double[FRAME];
            double[] im = new double[FRAME];
            double power = 0;
            for (int i = 0; i < FRAME; i++) {
                re[i] = pcm[f * FRAME + i];
                power += re[i] * re[i];
            }
            LevelReader.fft(re, im);
            int strongest = 1;
            for (int k = 2; k < FRAME / 2; k++) {
                if (re[k] * re[k] + im[k] * im[k] > re[strongest] * re[strongest] + im[strongest] * im[strongest]) {
                    strongest = k;
                }
            }
            notes[f] = Math.sqrt(power / FRAME) < QUIET ? -1 : note((double) strongest * rate / FRAME);
        }
        return notes;
    }

    private static int note(double hz) {
        return (int) Math.round(69 + 12 * Math.log(hz / 440) / Math.log(2));
    }

    /**
     * The best share of the heard notes that the melody plays at the same time, over every offset
     * in the melody; it plays on from its start after its end.
     */
    private static double score(int[] heard, int rate, JSONArray melody) throws JSONException {
        int noteMs = catalogue.getInt("note_ms");
        int length = melody.length() * noteMs;
        int frameMs = FRAME * 1000 / rate;
        double best = 0;
        for (int shift = 0; shift < length; shift += SHIFT_MS) {
            int counted = 0;
            int hits = 0;
            for (int i = 0; i < heard.length; i++) {
                if (heard[i] >= 0) {
                    counted++;
                    if (heard[i] == note(melody.getDouble((shift + i * frameMs + frameMs / 2) % length / noteMs))) {
                        hits++;
                    }
                }
            }
            best = Math.max(best, hits / (double) Math.max(counted, 1));
        }
        return best;
    }

    private static void media(HttpExchange exchange) throws IOException, JSONException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        JSONObject item = find(name.substring(0, name.lastIndexOf('.')));
        if (item == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".wav")) {
            send(exchange, 200, "audio/wav", LevelReader.wav(preview(item.getJSONArray("melody"))));
        } else {
            String query = exchange.getRequestURI().getQuery();
            send(exchange, 200, "image/png", cover(item.getString("color"), query == null ? 64 : Integer.parseInt(query.substring("size=".length()))));
        }
    }

    /** A client-credentials grant, for the catalogue's client id and secret given by Basic auth. */
    private static void token(HttpExchange exchange) throws IOException, JSONException {
        apiRequests++;
        JSONObject client = catalogue.getJSONObject("client");
        String basic = "Basic " + Base64.getEncoder().encodeToString(
                (client.getString("id") + ":" + client.getString("secret")).getBytes(StandardCharsets.UTF_8));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (exchange.getRequestMethod().equals("POST") && body.equals("grant_type=client_credentials")
                && basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            JSONObject answer = new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600);
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_client\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** GET /v1/{kind}/{id} and /v1/artists/{id}/top-tracks for the bearer token. */
    private static void webApi(HttpExchange exchange) throws IOException, JSONException {
        apiRequests++;
        String[] path = exchange.getRequestURI().getPath().split("/"); // "", "v1", kind, id, top-tracks
        JSONObject item = path.length > 3 ? find(path[2], path[3]) : null;
        JSONObject answer = null;
        if (item != null && path.length == 4) {
            answer = path[2].equals("tracks") ? track(item, true) : path[2].equals("albums") ? album(item, true)
                    : new JSONObject().put("id", path[3]).put("name", item.getString("name"))
                    .put("genres", item.getJSONArray("genres")).put("images", images(path[3]));
        } else if (item != null && path.length == 5 && path[2].equals("artists") && path[4].equals("top-tracks")) {
            answer = new JSONObject().put("tracks", tracks("artists", path[3], true));
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            sendError(exchange, 401, "Invalid access token");
        } else if (answer == null) {
            sendError(exchange, 404, "Non existing id");
        } else {
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException, JSONException {
        JSONObject error = new JSONObject().put("error", new JSONObject().put("status", code).put("message", message));
        send(exchange, code, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An album; a full one has its copyrights and tracks too. */
    private static JSONObject album(JSONObject album, boolean full) throws JSONException {
        String id = album.getString("id");
        JSONObject answer = new JSONObject().put("id", id).put("name", album.getString("name"))
                .put("album_type", album.getString("album_type")).put("release_date", album.getString("release_date"))
                .put("images", images(id)).put("artists", artists(album.getJSONArray("artists")));
        if (full) {
            answer.put("copyrights", new JSONArray().put(new JSONObject().put("text", album.getString("copyright")).put("type", "C")))
                    .put("tracks", new JSONObject().put("items", tracks("album", id, false)));
        }
        return answer;
    }

    /** A track with its preview, and its album when withAlbum. */
    private static JSONObject track(JSONObject track, boolean withAlbum) throws JSONException {
        String id = track.getString("id");
        JSONObject answer = new JSONObject().put("id", id).put("name", track.getString("name"))
                .put("artists", artists(track.getJSONArray("artists"))).put("preview_url", origin + "/media/" + id + ".wav");
        return withAlbum ? answer.put("album", album(find("albums", track.getString("album")), false)) : answer;
    }

    /** The catalogue's tracks whose field (album, or the artists list) holds id. */
    private static JSONArray tracks(String field, String id, boolean withAlbum) throws JSONException {
        JSONArray tracks = catalogue.getJSONArray("tracks");
        JSONArray found = new JSONArray();
        for (int i = 0; i < tracks.length(); i++) {
            String value = tracks.getJSONObject(i).get(field).toString();
            if (value.equals(id) || value.contains("\"" + id + "\"")) {
                found.put(track(tracks.getJSONObject(i), withAlbum));
            }
        }
        return found;
    }

    /** The artists with these ids: id and name. */
    private static JSONArray artists(JSONArray ids) throws JSONException {
        JSONArray artists = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            artists.put(new JSONObject().put("id", ids.getString(i)).put("name", find("artists", ids.getString(i)).getString("name")));
        }
        return artists;
    }

    /** The cover of an album or artist in three sizes, largest first. */
    private static JSONArray images(String id) throws JSONException {
        JSONArray images = new JSONArray();
        for (int size : new int[]{640, 300, 64}) {
            images.put(new JSONObject().put("url", origin + "/media/" + id + ".png?size=" + size).put("width", size).put("height", size));
        }
        return images;
    }

    /** The melody at 16 kHz: a sine tone a note. */
    private static short[] preview(JSONArray melody) throws JSONException {
        int noteLength = LevelReader.SAMPLE_RATE / 1000 * catalogue.getInt("note_ms");
        short[] pcm = new short[melody.length() * noteLength];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (12000 * Math.sin(2 * Math.PI * melody.getDouble(i / noteLength) * i / LevelReader.SAMPLE_RATE));
        }
        return pcm;
    }

    /** A square PNG of size px in one colour, given as #RRGGBB. */
    private static byte[] cover(String color, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, Integer.parseInt(color.substring(1), 16));
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

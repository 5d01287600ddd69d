package utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a JSON document: execute(url, accessToken) sends the token as a bearer token and hands the
 * body to onPostExecute, or "" when the request fails.
 */
public class JsonFetchTask extends AsyncTask<String, Void, String> {

    /** The web API origin that the callers build their URLs with. */
    private static final String SPOTIFY_API = "https://api.spotify.com";
    /**
     * The origin requests go to instead: SpotifyAuth.TokenTask sets it from the spotify_api_url
     * string, since a token comes before every fetch.
     */
    static String apiOrigin = SPOTIFY_API;

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0].replace(SPOTIFY_API, apiOrigin)).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + params[1]);
            return read(connection);
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
    }

    /** The body of the connection's answer; throws when the answer is an error. */
    public static String read(HttpURLConnection connection) throws IOException {
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}

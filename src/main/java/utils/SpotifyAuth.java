package utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.rensavo.light.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The access token of the music service's web API. */
public class SpotifyAuth {

    /**
     * Asks for a client-credentials token and hands it to onPostExecute ("" when refused). The
     * client's id and secret come from string resources, which hold placeholders; the accounts
     * origin from the spotify_accounts_url string.
     */
    public static class TokenTask extends AsyncTask<Void, Void, String> {

        private final Context context;

        public TokenTask(AppCompatActivity context) {
            this.context = context.getApplicationContext();
            JsonFetchTask.apiOrigin = this.context.getString(R.string.spotify_api_url);
        }

        @Override
        protected String doInBackground(Void... params) {
            String credentials = context.getString(R.string.spotify_client_id) + ":" + context.getString(R.string.spotify_client_secret);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.spotify_accounts_url) + "/api/token").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write("grant_type=client_credentials".getBytes());
                }
                return new JSONObject(JsonFetchTask.read(connection)).getString("access_token");
            } catch (IOException | JSONException e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}

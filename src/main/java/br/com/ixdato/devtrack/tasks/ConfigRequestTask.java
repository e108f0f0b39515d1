package br.com.ixdato.devtrack.tasks;

import android.os.AsyncTask;

import br.com.ixdato.devtrack.interfaces.JSONRequestListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one request to the configuration API of the scanner the phone is connected to. Parameters:
 * method, path, JSON body (optional). The reply body, also of an error status, goes to the
 * listener; a failed request gives "", never null.
 */
public class ConfigRequestTask extends AsyncTask<String, Void, String> {
    /** Address of the scanner's access point; the system property overrides it. */
    public static final String SCANNER_URL = "http://192.168.123.1/";
    private static final int TIMEOUT = 10;

    private final JSONRequestListener listener;

    public ConfigRequestTask(JSONRequestListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();
        // The byte[] form keeps the Content-Type exactly "application/json".
        RequestBody body = params.length > 2 && params[2] != null
                ? RequestBody.create(MediaType.parse("application/json"), params[2].getBytes(StandardCharsets.UTF_8)) : null;
        try {
            Request request = new Request.Builder()
                    .url(System.getProperty("devtrack.scanner", SCANNER_URL) + params[1])
                    .method(params[0], body)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                return response.body().string();
            }
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        listener.onResponse(response);
    }
}

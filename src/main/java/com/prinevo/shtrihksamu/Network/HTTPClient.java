/*
 * Sends JSON requests through HttpURLConnection on one background thread and hands results back on
 * the activity's UI thread. performRequest queues each request on a single-thread executor, so
 * requests run one at a time in submit order. Gson encodes a POST body and decodes a 2xx body into
 * the requested type; other statuses and thrown exceptions go to the error callback. No callback
 * runs when the activity is null or finishing.
 */
package com.prinevo.shtrihksamu.Network;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HTTPClient {

    /**
     * Exclusive upper bound, so success means a status from 200 through 299.
     */
    private static final int HTTP_REDIRECT = 300;

    private static final String TAG = "HTTPClient";

    private final String BASE_URL;
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 20000;
    private static final int HTTP_OK = 200;

    private final Activity activity;

    private final Gson gson = new Gson();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public HTTPClient(String baseUrl, Activity activity) {
        this.BASE_URL = baseUrl;
        this.activity = activity;
    }

    public enum Method {
        POST("POST"), GET("GET");
        private final String title;

        Method(String title) {
            this.title = title;
        }
    }

    public <T, RE> void performRequest(Method method, String adapter, T obj, Class<RE> type,
                                       ResponseCallback<RE> responseCallback, ErrorCallback errorCallback) {
        executor.submit(() -> {
            HttpURLConnection conn = null;
            try {
                // The adapter path is appended straight to the base URL with no separator added,
                // so one of the two must carry the slash.
                URL url = new URL(BASE_URL + adapter);

                Log.d(TAG, url.toString());

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(method.title);
                conn.setRequestProperty("Accept", "application/json");
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);

                if (method == Method.POST) {
                    conn.setRequestProperty("Content-Type", "application/json; utf-8");
                    conn.setDoOutput(true);

                    // A POST with a null obj still enables output but writes no body.
                    if (obj != null) {
                        // Строим JSON-объект без null-значений
                        String jsonInputString = gson.toJson(obj);

                        Log.d(TAG, jsonInputString);

                        OutputStream os = conn.getOutputStream();
                        // Encoded as UTF-8 to match the charset named in Content-Type.
                        byte[] input = jsonInputString.getBytes("utf-8");
                        os.write(input, 0, input.length);
                        os.flush();
                    }
                }

                // This sends the request if it has not been sent yet and blocks until a status
                // arrives or a timeout fires.
                int responseCode = conn.getResponseCode();
                StringBuilder response = getStringBuilder(responseCode, conn);

                // A 204 lands here with an empty body, and Gson returns null for empty input, so
                // the callback gets null.
                if (responseCode >= HTTP_OK && responseCode < HTTP_REDIRECT) {
                    Log.d(TAG, response.toString());
                    RE result = gson.fromJson(response.toString(), type);
                    // If the activity is finishing, the decoded result is dropped and no callback
                    // runs.
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(() -> responseCallback.onResponse(result));
                    }
                } else {
                    if (activity != null && !activity.isFinishing()) {
                        // A 404 with a body produces the message "HTTP 404: " followed by that
                        // body.
                        activity.runOnUiThread(() -> errorCallback.onFailure(
                                new Exception("HTTP " + responseCode + ": " + response)));
                    }
                }

                conn.disconnect();

            } catch (Exception e) {
                // Catches URL, I/O and Gson parse failures alike, and releases the connection
                // before reporting.
                if (conn != null) conn.disconnect();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> errorCallback.onFailure(e));
                }

                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        });
    }


    /**
     * Reads the body from the input stream on 2xx and from the error stream otherwise; line breaks
     * are dropped while joining lines. An error without a body gives an empty one.
     */
    @NonNull
    private static StringBuilder getStringBuilder(int responseCode, HttpURLConnection conn) throws IOException {
        InputStream inputStream = (responseCode >= HTTP_OK && responseCode < HTTP_REDIRECT)
                ? conn.getInputStream()
                : conn.getErrorStream();
        // getErrorStream returns null when the server sent no error body.
        if (inputStream == null) return new StringBuilder();

        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
        String responseLine;

        StringBuilder response = new StringBuilder();
        while ((responseLine = br.readLine()) != null) {
            response.append(responseLine);
        }
        br.close();
        return response;
    }

}

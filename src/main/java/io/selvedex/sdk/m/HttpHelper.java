/*
 * Static helpers that each send one HTTP request and return its status with the whole body as
 * text, or stream a GET body into a file. get, post and delete all go through request, which sets
 * the timeouts and JSON headers, writes an optional UTF-8 JSON body and disconnects in a finally
 * block. read and copy share a 4 KB loop that closes the input stream.
 */
package io.selvedex.sdk.m;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HttpURLConnection with 10 s timeouts. Any 2xx status is a success.
 */
public final class HttpHelper {
    private static final int TIMEOUT_MS = 10_000;

    private HttpHelper() {
    }

    public static final class Response {
        public final int code;
        public final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public boolean isSuccessful() {
            return code >= 200 && code < 300;
        }

        /** The body as a JSON object; an empty body gives an empty object. */
        public JSONObject json() throws JSONException {
            // A null or empty body gives an empty object; any other text that is not a JSON object
            // throws JSONException.
            return body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    public static Response get(String url) throws IOException {
        return request("GET", url, null);
    }

    public static Response post(String url, JSONObject body) throws IOException {
        return request("POST", url, body);
    }

    public static Response delete(String url) throws IOException {
        return request("DELETE", url, null);
    }

    public static Response request(String method, String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length mode sends the exact byte count as the content length, so the body
                // is streamed without being buffered first.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // For a status of 400 or more, getInputStream would throw, so the body is taken from
            // the error stream; that stream can be null, and read then returns an empty string.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(code, read(in));
        } finally {
            connection.disconnect();
        }
    }

    /** Saves a 2xx GET answer's body to the file; false, and no file written, on another status. */
    public static boolean download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The status is checked before the file is opened, so a non-2xx answer leaves any
            // existing file untouched.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                copy(connection.getInputStream(), out);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // Decodes the collected bytes as UTF-8.
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The try block closes the input but not the output; callers close their own output
        // stream.
        try (InputStream input = in) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}

/*
 * Stand-in for the native ad SDK's network core, written from its callers: POSTs a JSON body over
 * HTTP with the given headers and timeout, and hands the reply body to onPostExecute. A failure
 * cancels the task instead, so that onFailure is told on the main thread.
 */
package com.ads.nativead.core.network;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class JsonPostTask extends AsyncTask<Void, Void, Object> {
    protected final String url;
    private final String body;
    private final Map<String, String> headers;
    private final int timeout;
    private Exception failure;

    /**
     * @param body the JSON to post, or null for a GET
     */
    public JsonPostTask(String url, String body, Map<String, String> headers, int timeout) {
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.timeout = timeout;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                reply.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            failure = e;
            cancel(false);
            return null;
        }
    }

    @Override
    protected void onCancelled(Object result) {
        onFailure(failure);
    }

    protected void onFailure(Exception e) {
    }
}

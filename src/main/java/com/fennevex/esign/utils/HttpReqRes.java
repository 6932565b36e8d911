/*
 * Runs one form POST off the UI thread and reports the outcome back on it. Callers set the url,
 * params, cookie store and parent activity through the setters before execute(). doInBackground
 * reads them, stores statusCode and returns the body or null. onPostExecute then sends a null body
 * to onFailure and any other body to onResponse. statusCode is the only state passed from the
 * background step to the UI step.
 */
package com.fennevex.esign.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fennevex.esign.Constants;
import com.fennevex.esign.ParentActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * POSTs the params form-encoded to the url with the store's cookies, and hands the reply to the
 * parent activity: onResponse(body, url), or onFailure(status, url) when the request fails.
 * HttpURLConnection carries it: Android's own org.apache.http.conn.ssl classes keep HttpClient
 * 4.5's SSL socket factory from loading.
 */
public class HttpReqRes extends AsyncTask<Void, Void, String> {

    /**
     * Reported in place of an HTTP status when the request throws IOException, so onFailure can
     * tell a network failure from a server reply such as 500.
     */
    private static final int NETWORK_ERROR = -1;

    private Context context;
    private String url;
    private List<NameValuePair> params;
    private BasicCookieStore cookieStore;
    private ParentActivity parentActivity;
    private int statusCode;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(List<NameValuePair> params) {
        this.params = params;
    }

    public void setCookieStore(BasicCookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    public void setParentActivity(ParentActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + Constants.UTF_8_CODE);
            StringBuilder cookies = new StringBuilder();
            for (Cookie cookie : cookieStore.getCookies()) {
                // Joins name=value pairs with "; ". For example, cookies a=1 and b=2 give "a=1;
                // b=2". Domain and path are not checked, so every cookie in the store is sent.
                cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getName()).append('=').append(cookie.getValue());
            }
            // No Cookie header is set at all when the store is empty.
            if (cookies.length() > 0) {
                connection.setRequestProperty("Cookie", cookies.toString());
            }
            try (OutputStream out = connection.getOutputStream()) {
                // The body is written and the stream closed before getResponseCode, which is the
                // call that waits for the server's reply.
                out.write(URLEncodedUtils.format(params, Constants.UTF_8_CODE).getBytes(Constants.UTF_8_CODE));
            }
            statusCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, returns null, so the caller
            // gets onFailure with that status.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of stream, and with a non-empty buffer it never returns
                // 0, so this loop reads to the end.
                while ((count = in.read(buffer)) > 0) {
                    body.write(buffer, 0, count);
                }
            }
            return body.toString(Constants.UTF_8_CODE);
        } catch (IOException e) {
            Log.e("HttpReqRes", "Request to " + url + " failed", e);
            statusCode = NETWORK_ERROR;
            return null;
        } finally {
            // Runs on success, on a non-200 status and on IOException alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String body) {
        // Delivery is skipped when no parent was set or the activity is finishing, so callbacks
        // never reach a closing screen.
        if (parentActivity == null || parentActivity.isFinishing()) {
            return;
        }
        if (body == null) {
            parentActivity.onFailure(statusCode, url);
            return;
        }
        // Exceptions thrown by onResponse are logged and not rethrown, so handling a reply cannot
        // crash the UI thread.
        try {
            parentActivity.onResponse(body, url);
        } catch (Exception e) {
            Log.e("HttpReqRes", "Response from " + url + " not handled", e);
        }
    }
}

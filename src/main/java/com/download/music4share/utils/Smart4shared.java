/*
 * Performs one authenticated GET against the 4shared API off the main thread and reports a
 * JSONObject. execute runs onPreExecute, which calls onApiStart on the UI thread, then
 * doInBackground, then onPostExecute, which hands the result to onApiFinish. Every outcome becomes
 * JSON: a 2xx body is parsed as is, a 3xx yields a redirectUrl key, and anything else, including
 * exceptions, becomes an error object from jsonError. The execute arguments are ignored, because
 * the URL, OAuth string and client version all come from the constructor.
 */
package com.download.music4share.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Smart4shared extends AsyncTask<String, String, JSONObject> {
    private ApiResponse apiResponse;
    private Context context;
    private String apiUrl;
    private String oauth;
    private String xclient;
    private String targetDomain;

    public interface ApiResponse {
        void onApiStart();
        void onApiFinish(JSONObject jsonObject);
    }

    public Smart4shared(Context context, String apiUrl, String oauth, String xclient, ApiResponse apiResponse) {
        this.context = context;
        this.apiResponse = apiResponse;
        this.apiUrl = apiUrl;
        this.oauth = oauth;
        this.xclient = xclient;
        this.targetDomain = "api.4shared.com";
    }

    @Override
    protected void onPreExecute() {
        apiResponse.onApiStart();
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // certificate is checked against the api domain, whatever host the url names
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify(targetDomain, session);
            }
        };
        JSONObject object;
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(apiUrl).openConnection();
            conn.setHostnameVerifier(hostnameVerifier);
            // Redirects are not followed, so a 3xx reaches the branch below and its Location can
            // be returned to the caller.
            conn.setInstanceFollowRedirects(false);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            // Names the API domain as Host, the same domain the certificate check uses.
            conn.setRequestProperty("Host", "api.4shared.com");
            conn.setRequestProperty("User-Agent", "Android");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Client-Version", xclient);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The constructor's oauth string is sent as is after the "OAuth " prefix.
            conn.setRequestProperty("Authorization", "OAuth " + oauth);
            conn.setDoInput(true);
            conn.connect();
            int httpCode = conn.getResponseCode();

            // Prefix test on the decimal code: 200 and 204 start with "20" and take this branch,
            // while e.g. 226 does not and falls to the error branch.
            if (StringUtils.startsWith(String.valueOf(httpCode), "20")) {
                /*
                * Response Code 20x
                 */
                InputStream is = conn.getInputStream();
                Charset utf8 = Charset.forName("UTF-8");
                // StandardCharsets needs API 19, so older devices keep the Charset.forName lookup.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { utf8 = StandardCharsets.UTF_8; }
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, utf8), 8 * 1024);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are re-joined with "\n", which the JSON parser treats as whitespace.
                    sb.append(line).append("\n");
                }
                is.close();
                String content = sb.toString();
                if (content == null) {
                    return jsonError("content null", httpCode);
                }
                // A body that is not a JSON object throws JSONException, reported through the
                // catch with code 0.
                object = new JSONObject(content);

            } else {

                if (StringUtils.startsWith(String.valueOf(httpCode), "30")) {
                    /*
                    * Response Code 30x
                    * redirect url
                     */
                    String redirectUrl = conn.getHeaderField("Location");
                    // A 3xx without Location yields an empty redirectUrl rather than a missing
                    // key.
                    if (redirectUrl == null) {
                        redirectUrl = "";
                    }
                    object = new JSONObject();
                    object.put("redirectUrl", redirectUrl);

                } else {
                    /*
                    * Response Code 40x/50x
                    * output response as json error
                     */
                    InputStream is = conn.getErrorStream();
                    // getErrorStream returns null when the server sent no body, so only the status
                    // code is reported.
                    if (is == null) {
                        return jsonError("http code " + httpCode, httpCode);
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    is.close();
                    String content = sb.toString();
                    if (content == null) {
                        return jsonError("http code " + httpCode, httpCode);
                    }
                    JSONObject jobj = new JSONObject(content);
                    // A JSON error body carrying both message and code overrides the HTTP status.
                    // For example, {"message":"Not found","code":404} becomes msg "Not found" with
                    // code 404; otherwise the HTTP code is used.
                    if (jobj.has("message") && jobj.has("code")) {
                        return jsonError(jobj.getString("message"), jobj.getInt("code"));
                    } else {
                        return jsonError("http code " + httpCode, httpCode);
                    }
                }

            }
        } catch (MalformedURLException e) {
            // All transport and parse failures use code 0, which no HTTP status has, so callers
            // can tell them apart.
            object = jsonError("MalformedURLException " + e.getMessage(), 0);
        } catch (ProtocolException e) {
            object = jsonError("ProtocolException " + e.getMessage(), 0);
        } catch (JSONException e) {
            object = jsonError("JSONException " + e.getMessage(), 0);
        } catch (UnsupportedEncodingException e) {
            object = jsonError("UnsupportedEncodingException " + e.getMessage(), 0);
        } catch (IOException e) {
            object = jsonError("IOException " + e.getMessage(), 0);
        }
        return object;
    }

    /**
     * Runs on the UI thread, so onApiFinish may touch views.
     */
    @Override
    protected void onPostExecute(JSONObject content) {
        apiResponse.onApiFinish(content);
    }

    /**
     * Builds the error shape every failure path returns, with error true, msg and code, so callers
     * can test for the "error" key.
     */
    static JSONObject jsonError(String msg, int code) {
        JSONObject o = new JSONObject();
        try {
            o.put("error", true);
            o.put("msg", msg);
            o.put("code", code);
        } catch (JSONException ignore) {}
        return o;
    }

}

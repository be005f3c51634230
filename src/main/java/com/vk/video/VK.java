/*
 * Wraps each API call in a retry loop. api posts through post and returns any reply whose error is
 * not a captcha request. On a captcha request it builds a fresh parameter list with the captcha
 * sid and the user's answer and posts again. post appends the token and version, form-encodes the
 * body, reads the whole reply and parses it. captcha hands work to the main thread and uses a
 * latch, so the calling thread blocks until the dialog's callback fires.
 */
package com.vk.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * API client. Posts a method's parameters with the stored token and the API version to the base
 * URL ("api" in the "app" preferences) and returns the parsed reply, or null when the request
 * fails. Runs only on background threads: a captcha request (error 14) waits for the user's answer
 * in the Captcha dialog and repeats the call with it.
 */
public class VK {
    public static final String API = "https://api.vk.com/method/";
    static final String VERSION = "5.21";

    private Context context;
    private SharedPreferences share;

    public VK(Context _context) {
        context = _context;
        share = context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public JSONObject api(String method, List<NameValuePair> params) {
        try {
            // sent starts as the caller's list, which is never modified. Each retry copies params
            // anew, so answers from earlier captchas do not pile up.
            List<NameValuePair> sent = params;
            while (true) {
                JSONObject reply = post(method, sent);
                JSONObject error = reply.optJSONObject("error");
                // For example, a reply with error_code 14 loops again, while error 5 or a normal
                // response goes back to the caller unchanged.
                if (error == null || error.optInt("error_code") != 14) return reply;
                sent = new ArrayList<NameValuePair>(params);
                sent.add(new BasicNameValuePair("captcha_sid", error.getString("captcha_sid")));
                sent.add(new BasicNameValuePair("captcha_key", captcha(error.getString("captcha_sid"), error.getString("captcha_img"))));
            }
        } catch (Exception e) {
            // Any network, JSON or interrupt failure, including a missing captcha field, ends as
            // null.
            return null;
        }
    }

    private JSONObject post(String method, List<NameValuePair> params) throws Exception {
        // Copying keeps the token and version out of the caller's list.
        List<NameValuePair> all = new ArrayList<NameValuePair>(params);
        all.add(new BasicNameValuePair("access_token", share.getString("token", "")));
        all.add(new BasicNameValuePair("v", VERSION));
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : all) {
            if (body.length() > 0) body.append('&');
            // URLEncoder encodes spaces as '+', as form bodies expect. A null value throws, which
            // api turns into null.
            body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        // The "api" setting overrides the base URL. The method name is appended directly, so the
        // base has to end with a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(share.getString("api", API) + method).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // getInputStream throws on an HTTP error status, so such a call also ends as null in api.
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Collects the whole body before parsing, stopping once read returns no more bytes.
        for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
        in.close();
        // A reply that is not a JSON object throws here.
        return new JSONObject(text.toString("UTF-8"));
    }

    /**
     * Shows the Captcha dialog on the main thread and waits for the text that the user sends.
     */
    private String captcha(final String sid, final String img) throws InterruptedException {
        // Has a count of one, so the callback's single countDown releases the waiting thread.
        final CountDownLatch answered = new CountDownLatch(1);
        // An array, so the anonymous callback can write the answer.
        final String[] answer = new String[1];
        // Must not be called on the main thread, because await would then block the looper that
        // has to run this post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new Captcha(context, sid, img, new Captcha.Final() {
                    @Override
                    public void key(String key, String sId) {
                        answer[0] = key;
                        answered.countDown();
                    }
                }).execute();
            }
        });
        // Waits without a timeout until the user answers.
        answered.await();
        // The write to answer happens before countDown, and the latch guarantees it is visible
        // after await.
        return answer[0];
    }
}

/*
 * Makes a blocking GET with 15 s connect and read timeouts and reads the whole body into memory.
 * The user agent is static, so one value set at startup is shared by every instance, while the
 * cookie belongs to a single instance. Each header is sent only when its value is non-null.
 * Callers must run it off the main thread, since it waits on the network.
 */
package com.melvolor.jiaoyou.a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 发送 GET 请求，带上 User-Agent 和 Cookie。
 */
public class HttpFetcher {
    private static String userAgent;
    private String cookie;

    public static void setUserAgent(String value) {
        userAgent = value;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * 没有应答时抛出 IOException；非200的应答照常返回。
     */
    public HttpResponse get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            int status = conn.getResponseCode();
            // For statuses of 400 and up the body is on the error stream, because getInputStream
            // throws for them; the error stream can be null, which leaves an empty body.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
            }
            return new HttpResponse(status, out.toByteArray());
        } finally {
            // Disconnecting in finally frees the connection whether the request returned or threw.
            conn.disconnect();
        }
    }
}

package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the site's servers, api.example and jy.service.example (stubs/), on 127.0.0.1. The
 * app reaches it through the JVM's http.proxyHost/http.proxyPort, so requests arrive with their
 * absolute URLs. It makes orders from a request's fee and uid (no payment happens here), keeps
 * the suid-gtuid pairing it is sent, and serves the files put on it.
 */
public class SiteServer {
    /** One request as it arrived. */
    public static class Request {
        public final URI uri;
        public final String cookie;
        public final String userAgent;

        Request(URI uri, String cookie, String userAgent) {
            this.uri = uri;
            this.cookie = cookie;
            this.userAgent = userAgent;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> getuiUids = new ConcurrentHashMap<String, String>();
    private final AtomicInteger orders = new AtomicInteger();

    public SiteServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the JVM's plain-HTTP proxy at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves body at path, before any order logic. */
    public void putFile(String path, byte[] body) {
        files.put(path, body);
    }

    /** The next request that arrived, or null after the timeout. */
    public Request takeRequest(long timeoutMillis) throws InterruptedException {
        return requests.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public String getuiUid(String suid) {
        return getuiUids.get(suid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String path = uri.getPath();
        byte[] file = files.get(path);
        if (file != null) {
            answer(exchange, 200, file);
        } else if (path.equals("/wxpay/neworder.php") || path.equals("/wxpay/alipay_order.php")) {
            answer(exchange, 200, order(path.startsWith("/wxpay/alipay"), query, cookie).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/wxpay/getuiuid.php") && query.containsKey("suid") && query.containsKey("gtuid")) {
            getuiUids.put(query.get("suid"), query.get("gtuid"));
            String json = "{\"errcode\":0,\"suid\":\"" + query.get("suid") + "\",\"gtuid\":\"" + query.get("gtuid") + "\"}";
            answer(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        } else {
            answer(exchange, 404, new byte[0]);
        }
        requests.add(new Request(uri, cookie, exchange.getRequestHeaders().getFirst("User-Agent")));
    }

    private String order(boolean alipay, Map<String, String> query, String cookie) {
        int fee;
        try {
            fee = Integer.parseInt(query.get("fee"));
        } catch (NumberFormatException e) {
            fee = 0;
        }
        if (fee <= 0) {
            return "{\"errcode\":1,\"errmsg\":\"bad fee\"}";
        }
        if (cookie == null || !cookie.contains("PHPSESSID=")) {
            return "{\"errcode\":2,\"errmsg\":\"not logged in\"}";
        }
        String orderId = "JY" + orders.incrementAndGet();
        if (alipay) {
            String orderStr = "out_trade_no=" + orderId + "&total_amount=" + fee + "&uid=" + query.get("uid");
            // Alipay's app order string carries app_id, method and biz_content and is signed with
            // RSA or RSA2; this one has none of them and an MD5 sign, which the stubbed PayTask
            // never reads.
            return "{\"errcode\":0,\"orderid\":\"" + orderId + "\",\"orderstr\":\"" + orderStr
                    + "&sign=" + md5(orderStr) + "\"}";
        }
        String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // WeChat's sign appends the merchant key to the sorted fields before hashing; here the MD5
        // covers the fields alone, and the stubbed WXAPIFactory never reads it.
        String signed = "appid=wx0000000000000000&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1900000109"
                + "&prepayid=" + prepayId + "&timestamp=" + timestamp;
        return "{\"errcode\":0,\"appid\":\"wx0000000000000000\",\"partnerid\":\"1900000109\",\"prepayid\":\""
                + prepayId + "\",\"package\":\"Sign=WXPay\",\"noncestr\":\"" + nonce + "\",\"timestamp\":\""
                + timestamp + "\",\"sign\":\"" + md5(signed) + "\"}";
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

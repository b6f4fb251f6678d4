package com.velvonex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the object storage service that PhotoManager uploads to, not the real service: a
 * com.sun.net.httpserver on 127.0.0.1 that takes the OSS client's PutObject as it arrives with an IP
 * endpoint (PUT /bucket/key), keeps the bytes in memory per bucket and key, and answers as the
 * service does for a stored object: 200 with the quoted MD5 of the body as ETag and a request id.
 * It holds only what it received.
 */
public class OssServer {
    private HttpServer mServer;
    private final Map<String, byte[]> mObjects = new HashMap<>(); // bucket + "/" + key -> bytes

    /** Starts listening on 127.0.0.1:port (0: any free port). */
    public OssServer start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return this;
    }

    /** The endpoint to hand to the OSS client. */
    public String endpoint() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The bytes stored under bucket and key, or null. */
    public synchronized byte[] object(String bucket, String key) {
        return mObjects.get(bucket + "/" + key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString().replace("-", ""));
        String path = exchange.getRequestURI().getPath().substring(1);
        if (!"PUT".equals(exchange.getRequestMethod()) || path.indexOf('/') <= 0) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        byte[] body;
        try (InputStream is = exchange.getRequestBody()) {
            body = is.readAllBytes();
        }
        synchronized (this) {
            mObjects.put(path, body);
        }
        exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

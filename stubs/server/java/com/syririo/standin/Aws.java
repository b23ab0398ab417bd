/*
 * Stand-in for AWS as the app uses it: S3 path-style (buckets, PUT / GET of objects), DynamoDB
 * PutItem (items readable at GET /dynamodb/<table>), and the token vending machine that registers
 * devices and hands out temporary credentials.
 */
package com.syririo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * No request signature or credential is checked here, unlike S3 and DynamoDB, and all buckets,
 * objects and tables live only in memory.
 */
class Aws extends StandInServer.Handler {
    private final Map<String, Map<String, byte[]>> buckets = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();       // bucket/key -> Content-Type
    private final Map<String, JsonArray> tables = new HashMap<>();
    private final Map<String, String> deviceKeys = new ConcurrentHashMap<>(); // uid -> key

    @Override
    void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        if (path.startsWith("/tvm/")) {
            tvm(ex, path.substring("/tvm/".length()), query(ex));
        } else if (target != null) {
            dynamoDB(ex, target);
        } else if (path.startsWith("/dynamodb/")) {
            synchronized (tables) {
                sendJson(ex, 200, tables.getOrDefault(path.substring("/dynamodb/".length()), new JsonArray()));
            }
        } else {
            // S3 reads '+' in a key as a space, as the app's share URLs expect
            s3(ex, decode(ex.getRequestURI().getRawPath()).substring(1));
        }
    }

    private void s3(HttpExchange ex, String path) throws Exception {
        int slash = path.indexOf('/');
        String bucketName = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        Map<String, byte[]> bucket = buckets.get(bucketName);
        String method = ex.getRequestMethod();
        if (key.isEmpty() && method.equals("PUT")) {
            body(ex);
            buckets.putIfAbsent(bucketName, new ConcurrentHashMap<>());
            send(ex, 200, null, new byte[0]);
        } else if (bucket == null) {
            s3Error(ex, 404, "NoSuchBucket", bucketName);
        } else if (key.isEmpty() && (method.equals("HEAD") || method.equals("GET"))) {
            // GET on a bucket gives an empty body here, where S3 lists its objects as
            // ListBucketResult XML.
            send(ex, 200, null, new byte[0]);
        } else if (method.equals("PUT")) {
            byte[] object = body(ex);
            if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(ex.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
                object = unchunk(object);
            }
            bucket.put(key, object);
            types.put(path, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(object)) {
                md5.append(String.format("%02x", b));
            }
            // the SDK looks for exactly "ETag"; set() would send "Etag", putAll keeps the case (JDK 17)
            ex.getResponseHeaders().putAll(Map.of("ETag", List.of("\"" + md5 + "\"")));
            send(ex, 200, null, new byte[0]);
        } else if (bucket.containsKey(key) && (method.equals("GET") || method.equals("HEAD"))) {
            send(ex, 200, types.get(path), bucket.get(key));
        } else {
            // DELETE of a stored key also lands here as NoSuchKey and removes nothing, whereas S3
            // deletes the object.
            s3Error(ex, 404, "NoSuchKey", key);
        }
    }

    private static void s3Error(HttpExchange ex, int status, String code, String resource) throws Exception {
        send(ex, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
                + "</Code><Message>" + code + "</Message><Resource>" + resource + "</Resource></Error>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The data of an aws-chunked body: chunks of "<hex size>;chunk-signature=...\r\n<data>\r\n". */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int eol = pos;
            while (body[eol] != '\r') {
                eol++;
            }
            String header = new String(body, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            out.write(body, eol + 2, size);
            pos = eol + 2 + size + 2;
            if (size == 0) {
                break;
            }
        }
        return out.toByteArray();
    }

    private void dynamoDB(HttpExchange ex, String target) throws Exception {
        JsonObject request = jsonBody(ex);
        // Other DynamoDB operations, such as GetItem, are not served at all.
        if (!target.equals("DynamoDB_20120810.PutItem")) {
            JsonObject error = new JsonObject();
            error.addProperty("__type", "com.amazon.coral.service#UnknownOperationException");
            error.addProperty("message", "Not served: " + target);
            sendJson(ex, 400, error);
            return;
        }
        synchronized (tables) {
            // A missing table is made on first use and items only append, so one key can be stored
            // twice; DynamoDB answers ResourceNotFoundException for an unknown table, and its
            // PutItem replaces the item with the same key.
            tables.computeIfAbsent(request.get("TableName").getAsString(), k -> new JsonArray()).add(request.get("Item"));
        }
        send(ex, 200, "application/x-amz-json-1.0", "{}".getBytes(StandardCharsets.UTF_8));
    }

    /** registerdevice?uid=&key=, then gettoken?uid=&timestamp=&signature= (hex HMAC-SHA256 of the timestamp under the key). */
    private void tvm(HttpExchange ex, String call, Map<String, String> q) throws Exception {
        String uid = q.getOrDefault("uid", "");
        if (call.equals("registerdevice") && !uid.isEmpty() && q.containsKey("key")) {
            deviceKeys.put(uid, q.get("key"));
            send(ex, 200, "text/plain", "registered".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String key = deviceKeys.get(uid);
        if (!call.equals("gettoken") || key == null || !sign(q.getOrDefault("timestamp", ""), key).equals(q.get("signature"))) {
            send(ex, 403, "text/plain", "Unknown device or wrong signature".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject credentials = new JsonObject();
        credentials.addProperty("accessKey", "STANDIN" + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
        credentials.addProperty("secretKey", UUID.randomUUID().toString());
        credentials.addProperty("securityToken", UUID.randomUUID().toString());
        credentials.addProperty("expirationDate", System.currentTimeMillis() + 3600_000L);
        sendJson(ex, 200, credentials);
    }

    private static String sign(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

package local.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the outside services the app talks to: Amazon DynamoDB (the table
 * InvoiceProElnovel and its index newestData-index), Amazon S3 (the image bucket) and the
 * Mandrill mail API (messages/send.json). One loopback HTTP server on an ephemeral port; what
 * arrives is kept in memory: DynamoDB items per table, S3 objects per bucket/key, sent mail.
 * {@link #start()} starts it (once per class loader) and points the app's settings at it: the
 * cloud endpoint (system property {@value #ENDPOINT_SETTING}) and the mail API's URL
 * ({@value #MAIL_API_SETTING}).
 */
public final class CloudStandInServer {

    public static final String ENDPOINT_SETTING = "invoice.cloud.endpoint";
    /** The mail API's base URL setting, read by app.mail.mandrill.MandrillMessageSender. */
    public static final String MAIL_API_SETTING = "invoice.mail.api";

    /** Primary-key attributes of each table, as the table is defined in the cloud. */
    private static final Map<String, String[]> KEYS = Collections.singletonMap(
            "InvoiceProElnovel", new String[]{"data_id", "data_user_id"});

    private static CloudStandInServer running;

    private final HttpServer http;
    private final Map<String, Map<String, JSONObject>> tables = new LinkedHashMap<>();
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    private final List<JSONObject> mails = new ArrayList<>();

    private CloudStandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server if it is not running and sets the endpoint setting to its URL. */
    public static synchronized CloudStandInServer start() throws IOException {
        if (running == null) running = new CloudStandInServer();
        System.setProperty(ENDPOINT_SETTING, running.url());
        System.setProperty(MAIL_API_SETTING, running.url() + "/api/1.0");
        // Its answers carry a Date header: the app's network clock reads it.
        System.setProperty("invoice.clock.url", running.url());
        return running;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Forgets everything stored. */
    public synchronized void clear() {
        tables.clear();
        objects.clear();
        mails.clear();
    }

    /** The items of a table, each as DynamoDB JSON ({"attr":{"S":"..."}}). */
    public synchronized List<JSONObject> items(String table) {
        Map<String, JSONObject> t = tables.get(table);
        return t == null ? new ArrayList<>() : new ArrayList<>(t.values());
    }

    public synchronized byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** The bodies of the mail API's send calls. */
    public synchronized List<JSONObject> mails() {
        return new ArrayList<>(mails);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            String path = ex.getRequestURI().getRawPath();
            if (target != null && target.startsWith("DynamoDB_20120810.")) {
                JSONObject reply;
                try {
                    reply = dynamo(target.substring(18), new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } catch (IllegalArgumentException e) {
                    reply = new JSONObject().put("__type", "com.amazonaws.dynamodb.v20120810#ValidationException")
                            .put("message", e.getMessage());
                    send(ex, 400, "application/x-amz-json-1.0", reply.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, 200, "application/x-amz-json-1.0", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/messages/send.json")) {
                send(ex, 200, "application/json", sendMail(new JSONObject(new String(body, StandardCharsets.UTF_8))));
            } else {
                s3(ex, path, body);
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- mail API ----

    private synchronized byte[] sendMail(JSONObject request) throws JSONException {
        mails.add(request);
        JSONArray result = new JSONArray();
        JSONObject message = request.optJSONObject("message");
        JSONArray to = message == null ? null : message.optJSONArray("to");
        for (int i = 0; to != null && i < to.length(); i++) {
            JSONObject recipient = to.optJSONObject(i);
            result.put(new JSONObject().put("email", recipient == null ? to.getString(i) : recipient.optString("email"))
                    .put("status", "sent").put("_id", UUID.randomUUID().toString().replace("-", "")));
        }
        return result.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- S3 (path style: /bucket/key) ----

    private void s3(HttpExchange ex, String path, byte[] body) throws IOException {
        String name = java.net.URLDecoder.decode(path.substring(1).replace("+", "%2B"), "UTF-8");
        String method = ex.getRequestMethod();
        if (method.equals("PUT")) {
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                body = unchunk(body);
            }
            synchronized (this) {
                objects.put(name, body);
            }
            ex.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
            send(ex, 200, null, new byte[0]);
            return;
        }
        byte[] data;
        synchronized (this) {
            data = method.equals("DELETE") ? objects.remove(name) : objects.get(name);
        }
        if (method.equals("DELETE")) {
            send(ex, 204, null, null);
        } else if (data == null) {
            send(ex, 404, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message></Error>").getBytes(StandardCharsets.UTF_8));
        } else {
            int from = 0;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                from = Math.min(data.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            ex.getResponseHeaders().add("ETag", "\"" + md5(data) + "\"");
            byte[] part = java.util.Arrays.copyOfRange(data, from, data.length);
            send(ex, range == null ? 200 : 206, "application/octet-stream", method.equals("HEAD") ? null : part);
        }
    }

    /** Decodes an aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n" ..., ended by size 0. */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = pos;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            String header = new String(in, pos, eol - pos, StandardCharsets.US_ASCII);
            int semi = header.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    // ---- DynamoDB JSON protocol ----

    private synchronized JSONObject dynamo(String op, JSONObject req) throws JSONException {
        switch (op) {
            case "PutItem":
                put(req.getString("TableName"), req.getJSONObject("Item"));
                return new JSONObject();
            case "GetItem": {
                JSONObject item = table(req.getString("TableName")).get(keyOf(req.getString("TableName"), req.getJSONObject("Key")));
                return item == null ? new JSONObject() : new JSONObject().put("Item", item);
            }
            case "DeleteItem":
                table(req.getString("TableName")).remove(keyOf(req.getString("TableName"), req.getJSONObject("Key")));
                return new JSONObject();
            case "UpdateItem":
                return updateItem(req);
            case "BatchWriteItem": {
                JSONObject requestItems = req.getJSONObject("RequestItems");
                for (Iterator<String> it = requestItems.keys(); it.hasNext(); ) {
                    String tableName = it.next();
                    JSONArray writes = requestItems.getJSONArray(tableName);
                    for (int i = 0; i < writes.length(); i++) {
                        JSONObject w = writes.getJSONObject(i);
                        if (w.has("PutRequest")) {
                            put(tableName, w.getJSONObject("PutRequest").getJSONObject("Item"));
                        } else {
                            table(tableName).remove(keyOf(tableName, w.getJSONObject("DeleteRequest").getJSONObject("Key")));
                        }
                    }
                }
                return new JSONObject().put("UnprocessedItems", new JSONObject());
            }
            case "Query":
                return query(req);
            default:
                throw new IllegalArgumentException("Operation not kept by the stand-in: " + op);
        }
    }

    private Map<String, JSONObject> table(String name) {
        Map<String, JSONObject> t = tables.get(name);
        if (t == null) {
            t = new LinkedHashMap<>();
            tables.put(name, t);
        }
        return t;
    }

    private static String keyOf(String table, JSONObject item) throws JSONException {
        String[] names = KEYS.get(table);
        if (names == null) throw new IllegalArgumentException("Unknown table: " + table);
        StringBuilder key = new StringBuilder();
        for (String n : names) {
            if (!item.has(n)) throw new IllegalArgumentException("Missing key attribute " + n);
            key.append(item.getJSONObject(n).toString()).append('\u0000');
        }
        return key.toString();
    }

    private void put(String tableName, JSONObject item) throws JSONException {
        table(tableName).put(keyOf(tableName, item), item);
    }

    /** The legacy AttributeUpdates form the DynamoDB mapper sends (PUT / DELETE / ADD). */
    private JSONObject updateItem(JSONObject req) throws JSONException {
        String tableName = req.getString("TableName");
        JSONObject key = req.getJSONObject("Key");
        String k = keyOf(tableName, key);
        JSONObject item = table(tableName).get(k);
        if (item == null) item = new JSONObject(key.toString());
        JSONObject updates = req.optJSONObject("AttributeUpdates");
        for (Iterator<String> it = updates == null ? Collections.<String>emptyIterator() : updates.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONObject u = updates.getJSONObject(name);
            String action = u.optString("Action", "PUT");
            if (action.equals("DELETE")) {
                item.remove(name);
            } else if (action.equals("ADD") && item.has(name) && u.getJSONObject("Value").has("N")) {
                BigDecimal sum = new BigDecimal(item.getJSONObject(name).getString("N"))
                        .add(new BigDecimal(u.getJSONObject("Value").getString("N")));
                item.put(name, new JSONObject().put("N", sum.toPlainString()));
            } else {
                item.put(name, u.getJSONObject("Value"));
            }
        }
        table(tableName).put(k, item);
        String returnValues = req.optString("ReturnValues", "NONE");
        return returnValues.equals("NONE") ? new JSONObject() : new JSONObject().put("Attributes", item);
    }

    /** KeyConditions (and QueryFilter) on the table or an index; sorted by the range condition's attribute. */
    private JSONObject query(JSONObject req) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONObject conditions = req.getJSONObject("KeyConditions");
        JSONObject filter = req.optJSONObject("QueryFilter");
        String sortBy = null;
        for (Iterator<String> it = conditions.keys(); it.hasNext(); ) {
            String name = it.next();
            if (!conditions.getJSONObject(name).getString("ComparisonOperator").equals("EQ")) sortBy = name;
        }
        for (JSONObject item : table(req.getString("TableName")).values()) {
            if (matches(item, conditions) && (filter == null || matches(item, filter))) found.add(item);
        }
        final String sortAttr = sortBy;
        if (sortAttr != null) {
            found.sort((a, b) -> compare(a.optJSONObject(sortAttr), b.optJSONObject(sortAttr)));
        }
        if (!req.optBoolean("ScanIndexForward", true)) Collections.reverse(found);
        JSONArray items = new JSONArray();
        for (JSONObject item : found) items.put(item);
        return new JSONObject().put("Items", items).put("Count", found.size()).put("ScannedCount", found.size());
    }

    private static boolean matches(JSONObject item, JSONObject conditions) throws JSONException {
        for (Iterator<String> it = conditions.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONObject c = conditions.getJSONObject(name);
            JSONObject value = item.optJSONObject(name);
            JSONArray args = c.optJSONArray("AttributeValueList");
            String op = c.getString("ComparisonOperator");
            if (value == null) return op.equals("NULL");
            JSONObject a = args == null ? null : args.getJSONObject(0);
            int cmp = a == null ? 0 : compare(value, a);
            boolean ok;
            switch (op) {
                case "EQ": ok = cmp == 0; break;
                case "NE": ok = cmp != 0; break;
                case "GE": ok = cmp >= 0; break;
                case "GT": ok = cmp > 0; break;
                case "LE": ok = cmp <= 0; break;
                case "LT": ok = cmp < 0; break;
                case "BETWEEN": ok = cmp >= 0 && compare(value, args.getJSONObject(1)) <= 0; break;
                case "BEGINS_WITH": ok = value.optString("S").startsWith(a.optString("S")); break;
                case "NOT_NULL": ok = true; break;
                default: throw new IllegalArgumentException("Comparison not kept by the stand-in: " + op);
            }
            if (!ok) return false;
        }
        return true;
    }

    private static int compare(JSONObject a, JSONObject b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a.has("N") && b.has("N")) {
            return new BigDecimal(a.optString("N")).compareTo(new BigDecimal(b.optString("N")));
        }
        return a.optString("S").compareTo(b.optString("S"));
    }

    // ---- plumbing ----

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().add("Content-Type", type);
        ex.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the VK API server (https://api.vk.com), for running and testing VKgm on a machine
 * that can't reach VK. Not part of the app.
 *
 * It answers the three methods that VKgm calls, messages.get, users.get and messages.send, on
 * port 443 of this machine, and serves a placeholder image (image.png beside the data file) for
 * every image URL that it hands out (/img/...). Accounts and messages are read from the data file
 * at the start and kept in memory after that.
 *
 * Usage: java stubs/VkApi.java <data file> <PKCS12 key store with the key of api.vk.com>
 * The key store's password is "vkstub". It prints "ready" once it answers.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves each request under one lock on the class, so the message list is never changed by two
 * requests at once and each new message takes its place in the list plus one as its id. The caller
 * is the account whose token equals access_token. users.get needs no token in this stub, unlike
 * the VK API, which requires one for every method.
 */
public class VkApi {

    static final char[] PASSWORD = "vkstub".toCharArray();

    static class Account {
        String id, token, firstName, lastName, photo;
    }

    static class Message {
        int id;
        long date;
        String from, to, body, attachmentType, attachmentUrl;
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static final List<Message> messages = new ArrayList<>();
    static byte[] image;

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args[0]);
        // Tab-separated lines:
        // account <id> <access token> <first name> <last name> <photo_50 URL>
        // message <sender id> <recipient id> <date> <body> [photo|link <image URL>]
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("account")) {
                Account a = new Account();
                a.id = f[1];
                a.token = f[2];
                a.firstName = f[3];
                a.lastName = f[4];
                a.photo = f[5];
                accounts.put(a.id, a);
            } else if (f[0].equals("message")) {
                addMessage(f[1], f[2], Long.parseLong(f[3]), f[4],
                        f.length > 6 ? f[5] : null, f.length > 6 ? f[6] : null);
            }
        }
        image = Files.readAllBytes(data.resolveSibling("image.png"));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/method/", VkApi::method);
        server.createContext("/img/", exchange -> reply(exchange, "image/png", image));
        server.start();
        System.out.println("ready");
    }

    static Message addMessage(String from, String to, long date, String body, String type, String url) {
        Message m = new Message();
        m.id = messages.size() + 1;
        m.from = from;
        m.to = to;
        m.date = date;
        m.body = body;
        m.attachmentType = type;
        m.attachmentUrl = url;
        messages.add(m);
        return m;
    }

    static void method(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String name = exchange.getRequestURI().getPath().substring("/method/".length());
        String json;
        synchronized (VkApi.class) {
            json = call(name, query);
        }
        reply(exchange, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static String call(String name, Map<String, String> query) {
        Account caller = null;
        for (Account a : accounts.values()) {
            if (a.token.equals(query.get("access_token"))) caller = a;
        }
        switch (name) {
            case "messages.get": {
                if (caller == null) return error(5, "User authorization failed: invalid access_token");
                List<Message> inbox = new ArrayList<>();
                for (int i = messages.size() - 1; i >= 0; i--) {
                    if (messages.get(i).to.equals(caller.id)) inbox.add(messages.get(i));
                }
                int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                int count = Integer.parseInt(query.getOrDefault("count", "20"));
                StringJoiner items = new StringJoiner(",");
                for (int i = offset; i < Math.min(inbox.size(), offset + count); i++) {
                    items.add(json(inbox.get(i)));
                }
                return "{\"response\":{\"count\":" + inbox.size() + ",\"items\":[" + items + "]}}";
            }
            case "users.get": {
                StringJoiner users = new StringJoiner(",");
                for (String id : query.getOrDefault("user_ids", "").split(",")) {
                    Account a = accounts.get(id);
                    if (a == null) return error(113, "Invalid user id");
                    users.add("{\"id\":" + a.id + ",\"first_name\":" + quote(a.firstName)
                            + ",\"last_name\":" + quote(a.lastName) + ",\"photo_50\":" + quote(a.photo) + "}");
                }
                return "{\"response\":[" + users + "]}";
            }
            case "messages.send": {
                if (caller == null) return error(5, "User authorization failed: invalid access_token");
                if (!accounts.containsKey(query.get("user_id"))) return error(100, "One of the parameters specified was missing or invalid: user_id");
                String body = query.getOrDefault("message", "");
                if (body.isEmpty()) return error(100, "One of the parameters specified was missing or invalid: message is empty");
                Message m = addMessage(caller.id, query.get("user_id"), System.currentTimeMillis() / 1000, body, null, null);
                return "{\"response\":" + m.id + "}";
            }
            default:
                return error(3, "Unknown method passed");
        }
    }

    static String json(Message m) {
        String json = "{\"id\":" + m.id + ",\"user_id\":" + m.from + ",\"date\":" + m.date + ",\"body\":" + quote(m.body);
        if (m.attachmentType != null) {
            String key = m.attachmentType.equals("photo") ? "photo_604" : "image_src";
            json += ",\"attachments\":[{\"type\":" + quote(m.attachmentType) + ",\"" + m.attachmentType
                    + "\":{\"" + key + "\":" + quote(m.attachmentUrl) + "}}]";
        }
        return json + "}";
    }

    static String error(int code, String message) {
        return "{\"error\":{\"error_code\":" + code + ",\"error_msg\":" + quote(message) + "}}";
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the account and files REST server that AccountApi and FilesApi call (the real one can't
 * be reached): an in-memory HTTP server on 127.0.0.1 under /api/v1/. The SMS with the verification code
 * is printed as "code for <phone>: <code>", since no SMS gateway can be had.
 */
package com.pi.revolution.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountServer {
    private static final String PREFIX = "/api/v1/";
    private static final int INVITES_TO_UNLOCK = 3;

    private static class Account {
        long id;
        String token, phone, code, messagingToken, email, firstName, lastName, image;
        final Set<String> favorites = new LinkedHashSet<>();
        final Set<String> invited = new LinkedHashSet<>();
    }

    private static class StoredFile {
        String owner, contentType;
        byte[] data;
    }

    private static class Part {
        String name, fileName, contentType;
        byte[] data;
    }

    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Account> byPhone = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private long nextId = 1;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private AccountServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(PREFIX, this::handle);
        http.setExecutor(executor);
    }

    /** Starts a server on the port (0 = any free port). */
    public static AccountServer start(int port) {
        try {
            AccountServer server = new AccountServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the account server on port " + port, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last verification code sent to the phone, or null when it has no account. */
    public synchronized String lastCode(String phone) {
        Account account = byPhone.get(e164(phone));
        return account == null ? null : account.code;
    }

    public static void main(String[] args) {
        AccountServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Account server at " + server.baseUrl());
    }

    /** The phone as the app forms user ids from it (UserUtils): "+" and its digits. */
    static String e164(String phone) {
        return "+" + phone.replaceAll("[^0-9]", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String method = exchange.getRequestMethod();
            if (path.startsWith("files/") && (method.equals("GET") || method.equals("HEAD"))) {
                serveFile(exchange, path.substring("files/".length()));
                return;
            }
            if (!method.equals("POST")) throw new HttpError(405, "Method not allowed");
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, Object> reply;
            synchronized (this) {
                reply = answer(exchange, path, query(exchange.getRequestURI().getRawQuery()), body);
            }
            send(exchange, 200, reply);
        } catch (HttpError e) {
            send(exchange, e.code, message(e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, message("Server error: " + e));
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> answer(HttpExchange exchange, String path, Map<String, String> query, byte[] body)
            throws HttpError {
        switch (path) {
            case "accounts/create": return create(required(query, "phone"));
            case "accounts/verify": {
                Account account = account(query);
                if (!required(query, "code").equals(account.code)) throw new HttpError(400, "Wrong verification code");
                return accountReply(account, "Phone number verified");
            }
            case "accounts/resend": {
                Account account = account(query);
                sendCode(account);
                return message("A new code was sent to " + account.phone);
            }
            case "accounts/delete": {
                Account account = account(query);
                if (!e164(required(query, "phone")).equals(account.phone)) {
                    throw new HttpError(400, "The phone number does not match this account");
                }
                byToken.remove(account.token);
                byPhone.remove(account.phone);
                return message("Account deleted");
            }
            case "accounts/update": {
                Account account = account(query);
                account.firstName = query.get("first_name");
                account.lastName = query.get("last_name");
                account.email = query.get("email");
                Part image = part(exchange, body, "image");
                if (image != null) account.image = store(account, image);
                return accountReply(account, "Profile updated");
            }
            case "accounts/favorite": {
                account(query).favorites.add(required(query, "sender_id"));
                return message("Added to favorites");
            }
            case "accounts/unfavorite": {
                account(query).favorites.remove(required(query, "sender_id"));
                return message("Removed from favorites");
            }
            case "accounts/favorites": {
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("data", singleton("favorites", new ArrayList<>(account(query).favorites)));
                return reply;
            }
            case "accounts/invite": return invite(body);
            case "files/upload": {
                Account account = account(query);
                Part attachment = part(exchange, body, "attachment");
                if (attachment == null) throw new HttpError(400, "No attachment was sent");
                return fileReply("File uploaded", store(account, attachment));
            }
            case "files/delete": {
                Account account = account(query);
                String name = required(query, "name");
                name = name.substring(name.lastIndexOf('/') + 1);
                StoredFile file = files.get(name);
                if (file == null) throw new HttpError(404, "File not found");
                if (!file.owner.equals(account.token)) throw new HttpError(403, "This file belongs to another account");
                files.remove(name);
                return fileReply("File deleted", baseUrl() + "files/" + name);
            }
            default: throw new HttpError(404, "Not found");
        }
    }

    private Map<String, Object> create(String rawPhone) throws HttpError {
        String phone = e164(rawPhone);
        if (phone.length() < 2) throw new HttpError(400, "Invalid phone number");
        if (byPhone.containsKey(phone)) throw new HttpError(403, "An account already exists for " + phone);
        Account account = new Account();
        account.id = nextId++;
        account.phone = phone;
        account.token = UUID.randomUUID().toString();
        account.messagingToken = UUID.randomUUID().toString();
        byToken.put(account.token, account);
        byPhone.put(phone, account);
        sendCode(account);
        return accountReply(account, "A verification code was sent to " + phone);
    }

    private Map<String, Object> invite(byte[] body) throws HttpError {
        JsonObject request;
        try {
            request = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        } catch (RuntimeException e) {
            throw new HttpError(400, "Invalid request body");
        }
        if (request == null) throw new HttpError(400, "Invalid request body");
        if (!request.has("user_token") || request.get("user_token").isJsonNull()) throw new HttpError(401, "Unknown user token");
        Account account = byToken.get(request.get("user_token").getAsString());
        if (account == null) throw new HttpError(401, "Unknown user token");
        if (request.has("phones") && request.get("phones").isJsonArray()) {
            request.getAsJsonArray("phones").forEach(phone -> {
                String number = e164(phone.getAsString());
                if (number.length() > 1 && !number.equals(account.phone)) account.invited.add(number);
            });
        }
        return accountReply(account, account.invited.size() >= INVITES_TO_UNLOCK
                ? "Your account is unlocked"
                : "Invite " + (INVITES_TO_UNLOCK - account.invited.size()) + " more contacts to unlock your account");
    }

    private void sendCode(Account account) {
        account.code = String.format("%06d", random.nextInt(1_000_000));
        System.out.println("code for " + account.phone + ": " + account.code);
    }

    private Account account(Map<String, String> query) throws HttpError {
        String token = query.get("user_token");
        Account account = token == null ? null : byToken.get(token);
        if (account == null) throw new HttpError(401, "Unknown user token");
        return account;
    }

    private static String required(Map<String, String> query, String name) throws HttpError {
        String value = query.get(name);
        if (value == null || value.trim().isEmpty()) throw new HttpError(400, "Missing " + name);
        return value;
    }

    private String store(Account owner, Part part) {
        StoredFile file = new StoredFile();
        file.owner = owner.token;
        file.contentType = part.contentType != null ? part.contentType : "application/octet-stream";
        file.data = part.data;
        String base = part.fileName == null ? "file" : part.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String name = UUID.randomUUID().toString().substring(0, 8) + "-" + base;
        files.put(name, file);
        return baseUrl() + "files/" + name;
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException, HttpError {
        StoredFile file;
        synchronized (this) {
            file = files.get(name);
        }
        if (file == null) throw new HttpError(404, "File not found");
        exchange.getResponseHeaders().set("Content-Type", file.contentType);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(200, head ? -1 : file.data.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file.data);
            }
        }
    }

    private Map<String, Object> accountReply(Account account, String message) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("token", account.token);
        profile.put("id", account.id);
        profile.put("unlocked", account.invited.size() >= INVITES_TO_UNLOCK ? 1 : 0);
        profile.put("email", account.email);
        profile.put("firstName", account.firstName);
        profile.put("lastName", account.lastName);
        profile.put("image", account.image);
        profile.put("messagingId", account.phone);
        profile.put("messagingToken", account.messagingToken);
        profile.put("favorites", new ArrayList<>(account.favorites));
        Map<String, Object> reply = message(message);
        reply.put("data", singleton("account", profile));
        return reply;
    }

    private static Map<String, Object> fileReply(String message, String url) {
        Map<String, Object> reply = message(message);
        reply.put("data", singleton("url", url));
        return reply;
    }

    private static Map<String, Object> message(String message) {
        return singleton("message", message);
    }

    private static Map<String, Object> singleton(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private void send(HttpExchange exchange, int code, Map<String, Object> reply) throws IOException {
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** The multipart/form-data part with that name, or null when the body is not multipart or lacks it. */
    private static Part part(HttpExchange exchange, byte[] body, String name) throws HttpError {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) return null;
        String boundary = parameter(type, "boundary");
        if (boundary == null) throw new HttpError(400, "Multipart body without a boundary");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2; // past the CRLF, or past "--" at the end
            if (headersStart > body.length || body[start + delimiter.length] == '-') return null;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0) throw new HttpError(400, "Malformed multipart body");
            Part part = new Part();
            for (String header : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = parameter(header, "name");
                    part.fileName = parameter(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            if (name.equals(part.name)) {
                part.data = Arrays.copyOfRange(body, headersEnd + 4, next);
                return part;
            }
            start = next + 2;
        }
        return null;
    }

    /** A header parameter such as boundary=x or name="x". */
    private static String parameter(String header, String key) {
        for (String piece : header.split(";")) {
            String trimmed = piece.trim();
            if (trimmed.toLowerCase().startsWith(key + "=")) {
                String value = trimmed.substring(key.length() + 1);
                return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
                        ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

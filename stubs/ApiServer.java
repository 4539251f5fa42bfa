// Stand-in for the two remote hosts that the library talks to and that can't be reached from here:
// the sign-in host (/oauth/authorize, /oauth/token) and the API host (/v2/...). It approves every
// sign-in at once, keeps everything in memory, listens on 127.0.0.1 only and prints a line for
// each request it handles. Start it with: java stubs/ApiServer.java 8089

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    static class Account {
        final long id;
        final List<String> categories = new ArrayList<>();
        final Map<String, String> documents = new HashMap<>();

        Account(long id) {
            this.id = id;
        }
    }

    /** code -> {client id, redirect URI} */
    private final Map<String, String[]> codes = new HashMap<>();
    /** refresh token -> client id */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** refresh token -> the access token last issued for it */
    private final Map<String, String> lastAccessTokens = new HashMap<>();
    /** live access token -> client id */
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private long nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ApiServer api = new ApiServer();
        server.createContext("/", exchange -> {
            try {
                api.handle(exchange);
            } catch (RuntimeException e) {
                api.send(exchange, 500, "", e.toString());
            }
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("GET") && path.equals("/oauth/authorize")) {
            authorize(exchange, params(exchange.getRequestURI().getRawQuery()));
        } else if (method.equals("POST") && path.equals("/oauth/token")) {
            token(exchange, params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (path.startsWith("/v2/")) {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String clientId = header != null && header.startsWith("Bearer ")
                    ? accessTokens.get(header.substring(7)) : null;
            if (clientId == null) {
                send(exchange, 401, "", "refused " + method + " " + path + ": no live access token");
            } else {
                api(exchange, method, path.substring(3).split("/"), accounts.get(clientId));
            }
        } else {
            send(exchange, 404, "", "no such path: " + method + " " + path);
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        // Parameters are only checked for presence, so any client_id, response_type or
        // redirect_uri is approved, unlike an OAuth 2 authorization server, which refuses an
        // unknown client or a response type it does not support.
        for (String name : new String[] {"client_id", "response_type", "scope", "redirect_uri", "state"}) {
            if (!params.containsKey(name)) {
                send(exchange, 400, "", "authorize: missing " + name);
                return;
            }
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[] {params.get("client_id"), params.get("redirect_uri")});
        String location = params.get("redirect_uri") + (params.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "", "authorize: approved " + params.get("client_id") + ", code " + code);
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            send(exchange, 401, "", "token: no Basic credentials");
            return;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        // Only the client id is taken from the Basic credentials and the secret is never checked,
        // whereas an OAuth 2 token endpoint authenticates the client by its secret.
        String clientId = credentials.split(":", 2)[0];
        String grantType = String.valueOf(params.get("grant_type"));
        if (grantType.equals("authorization_code")) {
            String[] issued = codes.get(params.get("code"));
            if (issued == null || !issued[0].equals(clientId) || !issued[1].equals(params.get("redirect_uri"))) {
                send(exchange, 400, "", "token: refused code " + params.get("code") + " of " + clientId);
                return;
            }
            codes.remove(params.get("code"));
            if (!accounts.containsKey(clientId)) {
                accounts.put(clientId, new Account(nextId++));
            }
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, clientId);
            String accessToken = issueAccessToken(refreshToken, clientId);
            send(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" + refreshToken + "\"}",
                    "token: signed in " + clientId + " to account " + accounts.get(clientId).id);
        } else if (grantType.equals("refresh_token") && clientId.equals(refreshTokens.get(params.get("refresh_token")))) {
            String accessToken = issueAccessToken(params.get("refresh_token"), clientId);
            send(exchange, 200, "{\"access_token\":\"" + accessToken + "\"}",
                    "token: refreshed the access token of " + clientId);
        } else {
            // Refused grants get status 400 with an empty body, whereas an OAuth 2 token endpoint
            // answers with a JSON object naming the error.
            send(exchange, 400, "", "token: refused grant " + grantType + " of " + clientId);
        }
    }

    private String issueAccessToken(String refreshToken, String clientId) {
        String accessToken = UUID.randomUUID().toString();
        String older = lastAccessTokens.put(refreshToken, accessToken);
        if (older != null) {
            accessTokens.remove(older);
        }
        accessTokens.put(accessToken, clientId);
        return accessToken;
    }

    /** parts: "", "user", "accounts" or "", "accounts", id, "categories" or "", "accounts", id, "documents"[, id] */
    private void api(HttpExchange exchange, String method, String[] parts, Account account) throws IOException {
        String what = method + " " + String.join("/", parts);
        if (parts.length == 3 && parts[1].equals("user") && parts[2].equals("accounts") && method.equals("GET")) {
            send(exchange, 200, "{\"accounts\":[{\"id\":" + account.id + "}]}", "accounts: " + account.id);
            return;
        }
        if (parts.length < 4 || !parts[1].equals("accounts") || !parts[2].equals(String.valueOf(account.id))) {
            send(exchange, 404, "", "not found: " + what);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (parts.length == 4 && parts[3].equals("categories") && method.equals("GET")) {
            List<String> names = new ArrayList<>();
            for (String name : account.categories) {
                names.add("{\"name\":\"" + name + "\"}");
            }
            send(exchange, 200, "{\"categories\":[" + String.join(",", names) + "]}",
                    "categories of " + account.id + ": " + account.categories);
        } else if (parts.length == 4 && parts[3].equals("categories") && method.equals("POST")) {
            String name = field(new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), "name");
            if (name == null || name.isEmpty()) {
                send(exchange, 400, "", "category refused: no name");
                return;
            }
            account.categories.add(name);
            send(exchange, 200, "{\"name\":\"" + name + "\"}", "category created in " + account.id + ": " + name);
        } else if (parts.length == 4 && parts[3].equals("documents") && method.equals("POST")) {
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> multipart = multipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1"));
            if (!multipart.containsKey("attachment")) {
                send(exchange, 400, "", "document refused: no attachment");
                return;
            }
            String document = new String(multipart.getOrDefault("document", "{}").getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8);
            String id = String.valueOf(nextId++);
            account.documents.put(id, document);
            Matcher categories = Pattern.compile("\"categories\"\\s*:\\s*(\\[[^\\]]*\\])").matcher(document);
            send(exchange, 200, "{\"id\":\"" + id + "\"}", "document " + id + " stored in " + account.id
                    + ": " + multipart.get("attachment").length() + " bytes, categories "
                    + (categories.find() ? categories.group(1) : "[]") + ", notes " + field(document, "notes"));
        } else if (parts.length == 5 && parts[3].equals("documents") && method.equals("DELETE")) {
            boolean deleted = account.documents.remove(parts[4]) != null;
            send(exchange, deleted ? 204 : 404, "", "document " + parts[4] + (deleted ? " deleted" : " not found"));
        } else {
            send(exchange, 404, "", "not found: " + what);
        }
    }

    /** The value of a string field in a JSON object, or null. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The parts of a multipart body by their names, with the body read as ISO-8859-1 so that a char is a byte. */
    private static Map<String, String> multipart(String body, String boundary) {
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd && part.endsWith("\r\n")) {
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        return parts;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.putIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private void send(HttpExchange exchange, int status, String body, String log) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status + ": " + log);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

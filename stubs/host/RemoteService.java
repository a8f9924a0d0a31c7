// Stand-in for the remote incident service, not the real one: it signs the account token a Jira admin pastes,
// takes that token as Bearer, keeps the JIRA token the plug-in sends, records issue status updates and serves
// the issue sidebar HTML made from them.
package host;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteService {

    private final Algorithm algorithm = Algorithm.HMAC256(new BigInteger(130, new SecureRandom()).toString(32).getBytes(StandardCharsets.UTF_8));
    private final Map<String, List<Map<String, String>>> updates = new ConcurrentHashMap<String, List<Map<String, String>>>();
    private final Gson gson = new Gson();
    private final HttpServer server;
    private volatile String jiraToken;

    public RemoteService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/jira_server_auth/token", exchange -> {
            if (authorized(exchange, bearer(exchange))) {
                jiraToken = body(exchange).get("token");
                answer(exchange, 200, "application/json", "{}");
            }
        });
        server.createContext("/jira_server_webhooks/issue_update", exchange -> {
            if (authorized(exchange, bearer(exchange))) {
                Map<String, String> update = body(exchange);
                updates.computeIfAbsent(update.get("issueKey"), key -> new CopyOnWriteArrayList<Map<String, String>>()).add(update);
                answer(exchange, 200, "application/json", "{}");
            }
        });
        server.createContext("/jira_server_views/issue_sidebar", exchange -> {
            Map<String, String> query = new HashMap<String, String>();
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
            }
            if (authorized(exchange, query.getOrDefault("jwt", ""))) {
                String issueKey = query.getOrDefault("issue_key", "");
                StringBuilder html = new StringBuilder("<p>Incident status changes of " + issueKey + ":</p><ul>");
                for (Map<String, String> update : getUpdates(issueKey)) {
                    html.append("<li>status ").append(update.get("oldStatusId")).append(" &rarr; ").append(update.get("newStatusId")).append("</li>");
                }
                answer(exchange, 200, "text/html;charset=utf-8", html.append("</ul>").toString());
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public String getAccountToken() {
        return JWT.create().withIssuer(getUrl()).withIssuedAt(new Date()).withClaim("server.url", getUrl()).withClaim("debug", true).sign(algorithm);
    }

    public String getJiraToken() {
        return jiraToken;
    }

    public List<Map<String, String>> getUpdates(String issueKey) {
        return updates.getOrDefault(issueKey, Collections.<Map<String, String>>emptyList());
    }

    public void stop() {
        server.stop(0);
    }

    private String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
    }

    private boolean authorized(HttpExchange exchange, String accountToken) throws IOException {
        try {
            JWT.require(algorithm).build().verify(accountToken);
            return true;
        } catch (JWTVerificationException e) {
            answer(exchange, 401, "application/json", gson.toJson(Collections.singletonMap("error", "account token refused: " + e.getMessage())));
            return false;
        }
    }

    private Map<String, String> body(HttpExchange exchange) {
        return gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), new TypeToken<Map<String, String>>(){}.getType());
    }

    private void answer(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

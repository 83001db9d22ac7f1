/*
 * Routes every request through handle by method and path. Unlike Gogs, none of the REST calls
 * checks a token or an admin right. Any failure becomes a 500 carrying the exception message.
 */
package com.calnelor.ultraman.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Gogs git server, which these machines lack. It answers only the calls that
 * GogsGitEngine makes: the REST calls that find or create an organisation and create a
 * repository, and git's smart HTTP for /{owner}/{name}, handed on to Debian's `git http-backend`
 * as a CGI program with push enabled. Organisations are folders of the data folder, each with an
 * org.json; repositories are bare repositories {owner}/{name}.git in it.
 *
 * Start: GogsStandIn PORT DATA_FOLDER
 */
public class GogsStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern GET_ORG = Pattern.compile("/api/v1/orgs/([^/]+)");
    private static final Pattern CREATE_ORG = Pattern.compile("/api/v1/admin/users/([^/]+)/orgs");
    private static final Pattern CREATE_REPO = Pattern.compile("/api/v1/admin/users/([^/]+)/repos");
    private static final Pattern GIT = Pattern.compile("/([^/]+)/([^/]+?)(?:\\.git)?(/.*)");

    private final Path data;

    private GogsStandIn(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Gogs stand-in listening on 127.0.0.1:" + server.getAddress().getPort() + ", data in " + args[1]);
    }

    public static HttpServer start(int port, Path data) throws IOException {
        Files.createDirectories(data);
        GogsStandIn gogs = new GogsStandIn(data.toAbsolutePath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", exchange -> {
            try {
                gogs.handle(exchange);
            } catch (Exception ex) {
                ex.printStackTrace();
                send(exchange, 500, MAPPER.createObjectNode().put("message", String.valueOf(ex.getMessage())));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException, InterruptedException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher m;
        if (method.equals("GET") && (m = GET_ORG.matcher(path)).matches()) {
            Path org = data.resolve(m.group(1)).resolve("org.json");
            if (Files.exists(org)) {
                send(exchange, 200, MAPPER.readTree(org.toFile()));
            } else {
                send(exchange, 404, MAPPER.createObjectNode().put("message", "organization does not exist"));
            }
        } else if (method.equals("POST") && (m = CREATE_ORG.matcher(path)).matches()) {
            Map<?, ?> body = MAPPER.readValue(exchange.getRequestBody(), Map.class);
            String name = String.valueOf(body.get("username"));
            Path org = data.resolve(name).resolve("org.json");
            if (Files.exists(org)) {
                send(exchange, 422, MAPPER.createObjectNode().put("message", "organization already exists"));
                return;
            }
            // The stored and returned organisation has only these three fields, without the id and
            // avatar_url that Gogs returns.
            ObjectNode json = MAPPER.createObjectNode()
                    .put("username", name)
                    .put("full_name", String.valueOf(body.get("full_name")))
                    .put("description", String.valueOf(body.get("description")));
            Files.createDirectories(org.getParent());
            MAPPER.writeValue(org.toFile(), json);
            send(exchange, 201, json);
        } else if (method.equals("POST") && (m = CREATE_REPO.matcher(path)).matches()) {
            Map<?, ?> body = MAPPER.readValue(exchange.getRequestBody(), Map.class);
            String owner = m.group(1);
            String name = String.valueOf(body.get("name"));
            Path repo = data.resolve(owner).resolve(name + ".git");
            if (Files.exists(repo)) {
                send(exchange, 422, MAPPER.createObjectNode().put("message", "repository already exists"));
                return;
            }
            git(data, "init", "--quiet", "--bare", "--initial-branch=master", repo.toString());
            git(repo, "config", "http.receivepack", "true");
            ObjectNode json = MAPPER.createObjectNode()
                    .put("name", name)
                    .put("full_name", owner + "/" + name)
                    .put("description", String.valueOf(body.get("description")))
                    .put("private", Boolean.TRUE.equals(body.get("private")));
            send(exchange, 201, json);
        } else if ((m = GIT.matcher(path)).matches()) {
            smartHttp(exchange, m.group(1), m.group(2), m.group(3));
        } else {
            send(exchange, 404, MAPPER.createObjectNode().put("message", "not found"));
        }
    }

    /**
     * Git's smart HTTP: asks for Basic credentials first, as a private repository does, then runs
     * git http-backend with the request as its CGI input.
     */
    private void smartHttp(HttpExchange exchange, String owner, String name, String rest) throws IOException, InterruptedException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Gogs stand-in\"");
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        // Only the user name is taken from the credentials. The password is never checked, unlike
        // Gogs, which refuses wrong credentials.
        String user = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
        ProcessBuilder builder = new ProcessBuilder("git", "http-backend");
        Map<String, String> env = builder.environment();
        env.put("GIT_PROJECT_ROOT", data.toString());
        env.put("GIT_HTTP_EXPORT_ALL", "1");
        env.put("PATH_INFO", "/" + owner + "/" + name + ".git" + rest);
        env.put("REQUEST_METHOD", exchange.getRequestMethod());
        env.put("QUERY_STRING", exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
        env.put("REMOTE_USER", user);
        env.put("REMOTE_ADDR", exchange.getRemoteAddress().getAddress().getHostAddress());
        copyHeader(exchange, "Content-Type", env, "CONTENT_TYPE");
        copyHeader(exchange, "Content-Encoding", env, "HTTP_CONTENT_ENCODING");
        copyHeader(exchange, "Git-Protocol", env, "GIT_PROTOCOL");
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = builder.start();
        Thread feeder = new Thread(() -> {
            try (OutputStream stdin = process.getOutputStream(); InputStream body = exchange.getRequestBody()) {
                body.transferTo(stdin);
            } catch (IOException ignored) {
                // the backend stopped reading; its answer says why
            }
        });
        feeder.start();
        try (InputStream stdout = new BufferedInputStream(process.getInputStream())) {
            int status = 200;
            String line;
            while (!(line = readLine(stdout)).isEmpty()) {
                int colon = line.indexOf(':');
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equalsIgnoreCase("Status")) {
                    status = Integer.parseInt(value.split(" ")[0]);
                } else {
                    exchange.getResponseHeaders().add(key, value);
                }
            }
            exchange.sendResponseHeaders(status, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                stdout.transferTo(out);
            }
        }
        feeder.join();
        process.waitFor();
    }

    private static void copyHeader(HttpExchange exchange, String header, Map<String, String> env, String variable) {
        String value = exchange.getRequestHeaders().getFirst(header);
        if (value != null) {
            env.put(variable, value);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void git(Path dir, String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("git " + String.join(" ", args) + " failed");
        }
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] body = MAPPER.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

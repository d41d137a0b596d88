/*
 * Runs a loopback HttpServer whose single handler routes each request by method and path. Each
 * sign-in step hands out a random UUID bearer kept in its own map: login fills challenged,
 * challenge moves the server id to authenticated, and token moves it to accessTokens. The first
 * two maps lose the entry when it is used, so those bearers work once, while access tokens stay
 * until the process ends. A null from a handler, such as for an unknown bearer or server, is
 * answered with 401, a thrown exception with 400, and an unknown route with 404.
 */
package se.pelrabex.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the two sign-in services that the store's MTServerBean calls:
 * the identity provider (IDP, at idpHost + /idp-web/ws/api/v1) and the account
 * service (AS, at asHost + /as-web/ws/api/v1). It serves just those calls:
 * <ul>
 * <li>GET /idp-web/ws/api/v1/keys: the IDP's public key as PEM;</li>
 * <li>POST /idp-web/ws/api/v1/login with {"login-name": server id}: a
 * PUBLIC_KEY challenge for a registered server;</li>
 * <li>POST /idp-web/ws/api/v1/login/public-key with {"challenge": JWT}: the
 * JWT's RS256 signature is checked against the server's registered public
 * key, its subject against the login name and its expiry against the clock;</li>
 * <li>GET /idp-web/ws/api/v1/token: the access token;</li>
 * <li>GET /as-web/ws/api/v1/users/me/servers/{id}/users and
 * /as-web/ws/api/v1/users/me/groups: the users and groups of the JSON file.</li>
 * </ul>
 * A server is registered, as an admin would do, with the registration data of
 * its server info (MTConfigLocal.getServerInfo().getRegistration()): the
 * file's "registration" field or {@link #register(String)}. The users and
 * groups are read from the file on each call.
 * <p>
 * Usage: SignInStub users.json [port]
 */
public class SignInStub {

    private static final String IDP = "/idp-web/ws/api/v1";
    private static final String AS = "/as-web/ws/api/v1";
    private static final String CHALLENGE_PATH = "/login/public-key";
    private static final String USERS_PREFIX = AS + "/users/me/servers/";
    private static final String USERS_SUFFIX = "/users";

    private final Path usersFile;
    private final PublicKey idpKey;
    private final HttpServer server;
    private final Map<String, PublicKey> serverKeys = new ConcurrentHashMap<>();
    // bearer -> server id, one map for each step of the sign-in
    private final Map<String, String> challenged = new ConcurrentHashMap<>();
    private final Map<String, String> authenticated = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: SignInStub users.json [port]");
            System.exit(1);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        SignInStub stub = start(port, Paths.get(args[0]));
        System.out.println("IDP and AS stand-in at http://localhost:" + stub.port());
    }

    /**
     * Starts the stand-in on localhost; port 0 takes a free port.
     */
    public static SignInStub start(int port, Path usersFile) throws IOException, GeneralSecurityException {
        SignInStub stub = new SignInStub(port, usersFile);
        JsonObject file = stub.readFile();
        if (file.containsKey("registration")) {
            stub.register(file.getString("registration"));
        }
        stub.server.start();
        return stub;
    }

    private SignInStub(int port, Path usersFile) throws IOException, GeneralSecurityException {
        this.usersFile = usersFile;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        idpKey = keyPair.getPublic();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Registers a server with its registration data: Base64 of the JSON
     * {"serverId": ..., "publicKey": Base64 of the X.509 encoded RSA key, ...}.
     */
    public void register(String registrationData) throws GeneralSecurityException {
        JsonObject registration = readJson(Base64.getDecoder().decode(registrationData));
        byte[] key = Base64.getDecoder().decode(registration.getString("publicKey"));
        serverKeys.put(registration.getString("serverId"),
                KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String bearer = bearer(exchange);
            JsonStructure response;
            try {
                if ("GET".equals(method) && path.equals(IDP + "/keys")) {
                    response = keys();
                } else if ("POST".equals(method) && path.equals(IDP + "/login")) {
                    response = login(readJson(exchange.getRequestBody().readAllBytes()));
                } else if ("POST".equals(method) && path.equals(IDP + CHALLENGE_PATH)) {
                    response = challenge(bearer, readJson(exchange.getRequestBody().readAllBytes()));
                } else if ("GET".equals(method) && path.equals(IDP + "/token")) {
                    response = token(bearer);
                } else if ("GET".equals(method) && path.startsWith(USERS_PREFIX) && path.endsWith(USERS_SUFFIX)) {
                    response = users(bearer, path.substring(USERS_PREFIX.length(), path.length() - USERS_SUFFIX.length()));
                } else if ("GET".equals(method) && path.equals(AS + "/users/me/groups")) {
                    response = groups(bearer);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
            } catch (Exception ex) {
                System.err.println(method + " " + path + ": " + ex);
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            if (response == null) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private JsonObject keys() {
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(idpKey.getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        return Json.createObjectBuilder().add("public-key", pem).build();
    }

    private JsonObject login(JsonObject request) {
        String serverId = request.getString("login-name");
        if (!serverKeys.containsKey(serverId)) {
            return null;
        }
        String bearer = UUID.randomUUID().toString();
        challenged.put(bearer, serverId);
        return Json.createObjectBuilder()
                .add("challenge-type", "PUBLIC_KEY")
                .add("path", CHALLENGE_PATH)
                .add("bearer", bearer)
                .build();
    }

    private JsonObject challenge(String bearer, JsonObject request) throws GeneralSecurityException {
        String serverId = bearer == null ? null : challenged.remove(bearer);
        if (serverId == null || !"PUBLIC_KEY".equals(request.getString("challenge-type"))
                || !verify(request.getString("challenge"), serverId)) {
            return null;
        }
        String authBearer = UUID.randomUUID().toString();
        authenticated.put(authBearer, serverId);
        return Json.createObjectBuilder()
                .add("challenge-type", "AUTHENTICATED")
                .add("bearer", authBearer)
                .build();
    }

    private boolean verify(String jwt, String serverId) throws GeneralSecurityException {
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        Base64.Decoder decoder = Base64.getUrlDecoder();
        if (!"RS256".equals(readJson(decoder.decode(parts[0])).getString("alg"))) {
            return false;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(serverKeys.get(serverId));
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(decoder.decode(parts[2]))) {
            return false;
        }
        JsonObject claims = readJson(decoder.decode(parts[1]));
        return serverId.equals(claims.getString("sub"))
                && claims.getJsonNumber("exp").longValue() > Instant.now().getEpochSecond();
    }

    private JsonObject token(String bearer) {
        String serverId = bearer == null ? null : authenticated.remove(bearer);
        if (serverId == null) {
            return null;
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, serverId);
        return Json.createObjectBuilder().add("bearer", accessToken).build();
    }

    private JsonArray users(String bearer, String serverId) throws IOException {
        if (bearer == null || !serverId.equals(accessTokens.get(bearer))) {
            return null;
        }
        JsonArrayBuilder users = Json.createArrayBuilder();
        for (JsonObject user : readFile().getJsonArray("users").getValuesAs(JsonObject.class)) {
            String groups = user.containsKey("groups")
                    ? user.getJsonArray("groups").getValuesAs(JsonString.class).stream()
                            .map(JsonString::getString)
                            .collect(Collectors.joining(","))
                    : "";
            users.add(Json.createObjectBuilder()
                    .add("uuid", user.getString("uuid"))
                    .add("email", user.getString("email"))
                    .add("first-name", user.getString("first-name", ""))
                    .add("last-name", user.getString("last-name", ""))
                    .add("admin", user.getBoolean("admin", false))
                    .add("manage-repositories", user.getBoolean("manage-repositories", false))
                    .add("accept-drafts", user.getBoolean("accept-drafts", false))
                    .add("groups", groups)
                    .add("avatar24", user.getOrDefault("avatar24", JsonValue.NULL)));
        }
        return users.build();
    }

    private JsonArray groups(String bearer) throws IOException {
        if (bearer == null || !accessTokens.containsKey(bearer)) {
            return null;
        }
        JsonArrayBuilder groups = Json.createArrayBuilder();
        for (JsonObject group : readFile().getJsonArray("groups").getValuesAs(JsonObject.class)) {
            groups.add(Json.createObjectBuilder()
                    .add("asset", "/groups/" + group.getString("uuid"))
                    .add("name", group.getString("name")));
        }
        return groups.build();
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return authorization.substring("Bearer ".length());
    }

    private JsonObject readFile() throws IOException {
        try (Reader reader = Files.newBufferedReader(usersFile, StandardCharsets.UTF_8)) {
            return Json.createReader(reader).readObject();
        }
    }

    private static JsonObject readJson(byte[] data) {
        return Json.createReader(new ByteArrayInputStream(data)).readObject();
    }

}

/*
 * Stand-in for the company's server, on loopback only; not the real server. It does the real work
 * of the delivery web app and of the update store for the app under test:
 *   .../index.php                 login form (usuario, senha against --user name:password), session
 *                                 cookie, and the delivery page with a csrf token and buttons
 *                                 that call the app's Entregas interface
 *   .../native.php?action=upload  multipart photo upload: checks cookie and csrf, stores the file
 *   .../public/api.php?app=entregas  the update offer for the APK given with --apk
 *   .../public/entregas.apk       that APK
 * Paths are matched by their ending, so the app and the store may each sit under a prefix.
 * Run with no build:  java stubs/EntregasServer.java --port 8080 --user motorista:1234 --apk F
 * It prints its address on the first line of its output.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a small web app and update feed on the loopback address only. main reads flag pairs into
 * the shared static fields (users, apk, version, uploads), binds the server and prints its
 * address; a flag left without a value is skipped, and an unknown flag throws. Every request goes
 * to handle, which dispatches on the path's ending and the exact raw query, and turns any
 * exception into a 500 whose body is the exception text. A login POST with a matching usuario and
 * senha stores a new random session id with its own random csrf token and sets it as the PHPSESSID
 * cookie. page and upload accept only a cookie that names a stored session, and upload also needs
 * a csrf part equal to that session's token and a file part. offer builds the APK's URL from
 * address, which main sets before the server starts.
 */
public class EntregasServer {
    static final Map<String, String> users = new HashMap<>();
    /** Session id to that session's csrf token. */
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static Path apk;
    static Path uploads;
    static int version = 13;
    static String address;

    public static void main(String[] args) throws Exception {
        int port = 8080;
        uploads = Files.createTempDirectory("entregas-uploads");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--user" -> users.put(args[i + 1].split(":", 2)[0], args[i + 1].split(":", 2)[1]);
                case "--apk" -> apk = Path.of(args[i + 1]);
                case "--version" -> version = Integer.parseInt(args[i + 1]);
                case "--uploads" -> uploads = Files.createDirectories(Path.of(args[i + 1]));
                default -> throw new IllegalArgumentException(args[i]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", EntregasServer::handle);
        server.start();
        System.out.println(address);
        System.out.flush();
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String query = x.getRequestURI().getRawQuery();
            if (path.endsWith("/index.php") || path.endsWith("/")) page(x);
            else if (path.endsWith("/native.php") && "action=upload".equals(query)) upload(x);
            else if (path.endsWith("/public/api.php") && "app=entregas".equals(query)) offer(x);
            else if (path.endsWith("/public/entregas.apk") && apk != null) send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            else send(x, 404, "text/plain", "não encontrado");
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e));
        }
    }

    static String session(HttpExchange x) {
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String part : header.split(";\\s*")) {
                if (part.startsWith("PHPSESSID=") && sessions.containsKey(part.substring(10))) return part.substring(10);
            }
        }
        return null;
    }

    static void page(HttpExchange x) throws IOException {
        String id = session(x);
        if ("POST".equals(x.getRequestMethod())) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String user = form.getOrDefault("usuario", "");
            if (!users.containsKey(user) || !users.get(user).equals(form.get("senha"))) {
                send(x, 401, "text/html", login("Usuário ou senha inválidos."));
                return;
            }
            id = token();
            sessions.put(id, token());
            x.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; Path=/; HttpOnly");
        }
        if (id == null) {
            send(x, 200, "text/html", login(""));
            return;
        }
        String csrf = sessions.get(id);
        send(x, 200, "text/html", """
            <!doctype html><html><head><meta charset="utf-8"><meta name="csrf" content="%s"><title>Entregas</title></head><body>
            <h1>Entregas</h1>
            <button onclick="Entregas.tirarFoto('%s')">Tirar foto</button>
            <button onclick="Entregas.escolherFoto('%s')">Escolher foto</button>
            <button onclick="Entregas.localizacao()">Localização</button>
            <button onclick="Entregas.assinatura()">Assinatura</button>
            <pre id="saida"></pre>
            <script>
            function mostrar(t) { document.getElementById('saida').textContent += t + '\\n'; }
            function onFoto(r) { mostrar('foto: ' + r); }
            function onLocalizacao(lat, lng) { mostrar(lat === null ? 'sem localização' : 'localização: ' + lat + ', ' + lng); }
            function onAssinatura(d) { mostrar(d ? 'assinatura: ' + d.length + ' caracteres' : 'sem assinatura'); }
            </script></body></html>
            """.formatted(csrf, csrf, csrf));
    }

    static String login(String message) {
        return """
            <!doctype html><html><head><meta charset="utf-8"><title>Entregas</title></head><body>
            <p>%s</p><form method="post" action="index.php">
            <input name="usuario"><input name="senha" type="password"><button>Entrar</button>
            </form></body></html>
            """.formatted(message);
    }

    static void upload(HttpExchange x) throws IOException {
        String id = session(x);
        if (id == null) {
            send(x, 401, "text/plain", "sessão inválida");
            return;
        }
        String type = x.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String csrf = null;
        byte[] file = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.endsWith("\r\n")) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            if (head.contains("name=\"csrf\"")) csrf = value;
            else if (head.contains("name=\"file\"")) file = value.getBytes(StandardCharsets.ISO_8859_1);
        }
        if (!sessions.get(id).equals(csrf) || file == null) {
            send(x, 403, "text/plain", "csrf inválido");
            return;
        }
        String name = "foto-" + token().substring(0, 8) + ".jpg";
        Files.write(uploads.resolve(name), file);
        send(x, 200, "application/json", "{\"arquivo\":\"" + name + "\",\"bytes\":" + file.length + "}");
    }

    static void offer(HttpExchange x) throws Exception {
        byte[] bytes = Files.readAllBytes(apk);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        String base = address + x.getRequestURI().getPath().substring(1).replaceFirst("api\\.php$", "");
        send(x, 200, "application/json", ("{\"aplicativo\":{\"ativo\":true,\"package\":\"br.com.bribevan.entregas\","
            + "\"version_code\":%d,\"size\":%d,\"sha256\":\"%s\",\"url\":\"%sentregas.apk\"}}")
            .formatted(version, bytes.length, sha, base));
    }

    static String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    static void send(HttpExchange x, int code, String type, String text) throws IOException {
        send(x, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}

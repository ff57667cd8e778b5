/*
 * Stand-in for the Booxmote server, which relays the remote's commands to the TV screens and is
 * not rebuilt here: a small HTTP server on this machine with only what BooxmoteRenderer calls.
 * The screens it serves are given on start; their state (media, program uid, playhead, playing,
 * muted, volume) lives in memory and changes with each command.
 *
 * By hand:  java stubs/booxmote/BooxmoteServer.java <port> <uuid>:<name>:<type>[:offline] ...
 * then point the app's booxmote_base_url preference at http://127.0.0.1:<port>.
 */
package booxmote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BooxmoteServer {

    /** What a screen is showing. */
    public static class Screen {
        public final String name;
        public final String type;
        public volatile boolean online = true;
        public volatile String media;
        public volatile String title;
        public volatile String programUid;
        public volatile int playhead;
        public volatile boolean playing;
        public volatile boolean muted;
        public volatile int volume = 50;
        public volatile String lastCommand;

        Screen(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    private final HttpServer server;
    private final Map<String, Screen> screens = new ConcurrentHashMap<>();

    /** port 0 takes a free one; screens as uuid:name:type[:offline]. */
    public BooxmoteServer(int port, String... screenSpecs) throws IOException {
        for (String spec : screenSpecs) {
            String[] parts = spec.split(":");
            Screen screen = new Screen(parts[1], parts[2]);
            screen.online = parts.length < 4 || !parts[3].equals("offline");
            screens.put(parts[0], screen);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public BooxmoteServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Screen screen(String uuid) {
        return screens.get(uuid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (path.endsWith("/command/")) {
            answer = command(parse(read(exchange.getRequestBody())));
        } else if (path.endsWith("/screens/") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> request = parse(read(exchange.getRequestBody()));
            boolean removed = "remove-screen".equals(request.get("command"))
                    && screens.remove(request.get("screen-uuid")) != null;
            answer = "{\"status\": \"" + (removed ? "success" : "fail") + "\"}";
        } else if (path.endsWith("/screens/")) {
            StringBuilder list = new StringBuilder("{");
            for (Map.Entry<String, Screen> entry : screens.entrySet()) {
                Screen screen = entry.getValue();
                list.append(list.length() > 1 ? ", " : "").append(quote(entry.getKey()))
                        .append(": {\"name\": ").append(quote(screen.name))
                        .append(", \"online\": ").append(screen.online)
                        .append(", \"screentype\": ").append(quote(screen.type)).append("}");
            }
            answer = list.append("}").toString();
        } else if (path.endsWith("/playhead/")) {
            String query = exchange.getRequestURI().getQuery();
            Screen screen = query == null ? null : screens.get(query.replace("screenuuid=", ""));
            answer = screen == null ? "{\"status\": \"fail\"}"
                    : "{\"playhead\": " + screen.playhead + ", \"program-uid\": " + quote(screen.programUid) + "}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String command(Map<String, String> request) {
        Screen screen = request.get("uuid") == null ? null : screens.get(request.get("uuid"));
        String command = request.get("command");
        if (screen == null || !screen.online || command == null) {
            return "{\"status\": \"fail\"}";
        }
        switch (command) {
            case "setmedia":
                screen.media = request.get("mediaurl");
                screen.title = request.get("title");
                screen.programUid = request.get("program-uid");
                screen.playhead = number(request.get("start-position"));
                screen.playing = false;
                break;
            case "play":
            case "resume":
                screen.playing = true;
                break;
            case "pause":
            case "stop":
                screen.playing = false;
                break;
            case "seekrelative":
                screen.playhead = Math.max(0, screen.playhead + number(request.get("amount")));
                break;
            case "seekabsolute":
                screen.playhead = Math.max(0, number(request.get("position")));
                break;
            case "mute-on":
                screen.muted = true;
                break;
            case "mute-off":
                screen.muted = false;
                break;
            case "toggle-mute":
                screen.muted = !screen.muted;
                break;
            case "volumeup":
                screen.volume = Math.min(100, screen.volume + 10);
                break;
            case "volumedown":
                screen.volume = Math.max(0, screen.volume - 10);
                break;
            default:
                break;
        }
        screen.lastCommand = command;
        return "{\"status\": \"ok\"}";
    }

    private static int number(String value) {
        return value == null ? 0 : (int) Double.parseDouble(value);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * The requests are flat JSON objects of strings, numbers and booleans; values come back as
     * text.
     */
    static Map<String, String> parse(String json) {
        Map<String, String> values = new LinkedHashMap<>();
        int i = json.indexOf('{') + 1;
        while (i > 0 && i < json.length()) {
            int keyStart = json.indexOf('"', i);
            if (keyStart < 0) {
                break;
            }
            int keyEnd = json.indexOf('"', keyStart + 1);
            i = json.indexOf(':', keyEnd) + 1;
            while (Character.isWhitespace(json.charAt(i))) {
                i++;
            }
            StringBuilder value = new StringBuilder();
            if (json.charAt(i) == '"') {
                for (i++; json.charAt(i) != '"'; i++) {
                    char c = json.charAt(i);
                    if (c == '\\') {
                        c = json.charAt(++i);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
                            i += 4;
                        }
                    }
                    value.append(c);
                }
                i++;
            } else {
                for (; i < json.length() && ",}".indexOf(json.charAt(i)) < 0; i++) {
                    value.append(json.charAt(i));
                }
            }
            values.put(json.substring(keyStart + 1, keyEnd), value.toString().trim());
            i = json.indexOf(',', i) + 1;
        }
        return values;
    }

    public static void main(String[] args) throws IOException {
        String[] screenSpecs = new String[args.length - 1];
        System.arraycopy(args, 1, screenSpecs, 0, screenSpecs.length);
        BooxmoteServer server = new BooxmoteServer(Integer.parseInt(args[0]), screenSpecs).start();
        System.out.println("Booxmote server at " + server.baseUrl() + " with " + screenSpecs.length + " screen(s)");
    }
}

// A stand-in for a MikroTik router's RouterOS API, for the app's start and its tests; no router is
// to be had here. It speaks the API's wire format (length-prefixed words, a sentence ending with
// an empty word) on a loopback port, well enough for the calls the app makes: /login,
// /ip/firewall/filter/print and /ip/firewall/filter/set. Its rules come from a file of lines such
// as "chain=forward;action=drop;comment=Block guest;disabled=false;invalid=false" and live in
// memory. As a router does, it ends every reply with !done, a !trap's too.
// Run alone: java stubs/MikrotikRouter.java PORT USER PASSWORD stubs/rules.txt
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MikrotikRouter {

    /** The rules in the file's order, each with its ".id" ("*1", "*2", ...). */
    public final List<Map<String, String>> rules = new ArrayList<>();

    private final String user;
    private final String password;
    private final ServerSocket server;

    public MikrotikRouter(int port, String user, String password, Path rulesFile) throws IOException {
        this.user = user;
        this.password = password;
        for (String line : Files.readAllLines(rulesFile)) {
            if (line.isBlank()) {
                continue;
            }
            Map<String, String> rule = new LinkedHashMap<>();
            rule.put(".id", "*" + Integer.toHexString(rules.size() + 1).toUpperCase());
            for (String property : line.split(";")) {
                String[] keyValue = property.split("=", 2);
                rule.put(keyValue[0], keyValue[1]);
            }
            rules.add(rule);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "router");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        MikrotikRouter router = new MikrotikRouter(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
        System.out.println("RouterOS API stand-in on 127.0.0.1:" + router.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "router connection");
                connection.setDaemon(true);
                connection.start();
            }
        } catch (IOException closed) {
            // The server socket was closed: no more connections.
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            List<String> sentence;
            while ((sentence = readSentence(in)) != null) {
                answer(sentence, out);
                out.flush();
            }
        } catch (IOException ended) {
            // The client went away.
        }
    }

    private synchronized void answer(List<String> sentence, OutputStream out) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String tag = "";
        for (String word : sentence.subList(1, sentence.size())) {
            if (word.startsWith(".tag=")) {
                tag = word.substring(5);
            } else if (word.startsWith("=")) {
                String[] keyValue = word.substring(1).split("=", 2);
                parameters.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        switch (sentence.get(0)) {
            case "/login":
                if (user.equals(parameters.get("name")) && password.equals(parameters.get("password"))) {
                    writeSentence(out, tag, "!done");
                } else {
                    trap(out, tag, "invalid user name or password (6)");
                }
                break;
            case "/ip/firewall/filter/print":
                // Every rule goes out with all its properties, and query words ("?...") and
                // .proplist are ignored. RouterOS, by contrast, filters its print replies by them.
                for (Map<String, String> rule : rules) {
                    List<String> words = new ArrayList<>();
                    words.add("!re");
                    rule.forEach((key, value) -> words.add("=" + key + "=" + value));
                    writeSentence(out, tag, words.toArray(new String[0]));
                }
                writeSentence(out, tag, "!done");
                break;
            case "/ip/firewall/filter/set":
                Map<String, String> rule = null;
                for (Map<String, String> each : rules) {
                    if (each.get(".id").equals(parameters.get(".id"))) {
                        rule = each;
                    }
                }
                if (rule == null) {
                    trap(out, tag, "no such item");
                } else {
                    // Only disabled is copied, and any other property in a set is ignored, whereas
                    // RouterOS sets each property the command names.
                    if (parameters.containsKey("disabled")) {
                        rule.put("disabled", parameters.get("disabled"));
                    }
                    writeSentence(out, tag, "!done");
                }
                break;
            default:
                trap(out, tag, "no such command prefix");
        }
    }

    private static void trap(OutputStream out, String tag, String message) throws IOException {
        writeSentence(out, tag, "!trap", "=message=" + message);
        writeSentence(out, tag, "!done");
    }

    /** Returns the words of the next sentence, or null when the connection is closed. */
    private static List<String> readSentence(InputStream in) throws IOException {
        List<String> words = new ArrayList<>();
        while (true) {
            int length = in.read();
            if (length < 0) {
                return null;
            } else if ((length & 0x80) == 0) {
                // one byte holds the length
            } else if ((length & 0xC0) == 0x80) {
                length = (length & 0x3F) << 8 | in.read();
            } else if ((length & 0xE0) == 0xC0) {
                length = (length & 0x1F) << 16 | in.read() << 8 | in.read();
            } else {
                length = (length & 0x0F) << 24 | in.read() << 16 | in.read() << 8 | in.read();
            }
            if (length == 0) {
                return words;
            }
            byte[] word = in.readNBytes(length);
            if (word.length < length) {
                return null;
            }
            words.add(new String(word, StandardCharsets.UTF_8));
        }
    }

    private static void writeSentence(OutputStream out, String tag, String... words) throws IOException {
        List<String> all = new ArrayList<>(List.of(words));
        // Every reply sentence ends in a .tag word, left empty when the command had no tag;
        // RouterOS adds .tag only to replies of tagged commands.
        all.add(".tag=" + tag);
        for (String word : all) {
            byte[] bytes = word.getBytes(StandardCharsets.UTF_8);
            int length = bytes.length;
            if (length < 0x80) {
                out.write(length);
            } else if (length < 0x4000) {
                out.write(length >> 8 | 0x80);
                out.write(length);
            } else {
                out.write(length >> 16 | 0xC0);
                out.write(length >> 8);
                out.write(length);
            }
            out.write(bytes);
        }
        out.write(0);
    }
}

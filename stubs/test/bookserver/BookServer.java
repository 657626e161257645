// Stand-in for the book server: java stubs/test/bookserver/BookServer.java PORT FOLDER
// serves on 127.0.0.1. FOLDER/purchases.tsv, read for each request, has a bought book a line: user id, book id,
// title, file name (tab-separated, no quotes); the books lie beside it.
package bookserver;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.*;

public class BookServer {

    public final Map<String, String> keys = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final HttpServer server;

    public BookServer(int port, Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/files/", exchange -> send(exchange, 404, files.get(exchange.getRequestURI().getPath())));
        server.createContext("/api", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes()).split("&")) {
                form.put(field.split("=")[0], URLDecoder.decode(field.substring(field.indexOf('=') + 1), "UTF-8"));
            }
            String user = form.get("user_id"), method = form.get("method_name"), answer = "{\"status\":\"0\"}";
            List<String> list = new ArrayList<>();
            for (String line : Files.readAllLines(folder.resolve("purchases.tsv"))) {
                String[] book = line.split("\t");
                if (!book[0].equals(user)) {
                    continue;
                }
                list.add(String.format("{\"id\":\"%s\",\"title\":\"%s\",\"url\":\"%s\"}", book[1], book[2], book[3]));
                if ("createEncryptFile".equals(method) && book[1].equals(form.get("book_id"))) {
                    String key = keys.computeIfAbsent(user, u -> String.format("%016x", new SecureRandom().nextLong()));
                    String path = "/files/" + UUID.randomUUID();
                    try {
                        // The books' format: AES/CBC/PKCS5Padding under the user's key, with the IV that the app uses.
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec("HR$2pIjHR$2pIj12".getBytes()));
                        files.put(path, cipher.doFinal(Files.readAllBytes(folder.resolve(book[3]))));
                    } catch (java.security.GeneralSecurityException e) {
                        throw new IOException(e);
                    }
                    answer = "{\"status\":\"1\",\"book_file_url\":\"" + path + "\",\"keyUser\":\"" + key + "\"}";
                }
            }
            if ("get_my_booklist_buy".equals(method)) {
                answer = "{\"status\":\"1\",\"bookLists\":[" + String.join(",", list) + "]}";
            }
            send(exchange, 400, user == null ? null : answer.getBytes("UTF-8"));
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new BookServer(Integer.parseInt(args[0]), Path.of(args[1]));
    }

    private static void send(HttpExchange exchange, int missing, byte[] body) throws IOException {
        exchange.sendResponseHeaders(body == null ? missing : 200, body == null ? -1 : body.length);
        exchange.getResponseBody().write(body == null ? new byte[0] : body);
        exchange.close();
    }
}

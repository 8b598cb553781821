// Stand-in for the maker's configuration API (http://scanner-api.example/restapi/v1/scanner), which
// can't be had here. Run: java stubs/ScannerApi.java PORT stubs/claves.txt, and point the app's JVM at
// it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. It answers POST /restapi/v1/scanner with
// the body {"clave": "..."} by the plant that its table gives that password (lines
// clave;ip;rsocial;frigo;namefrigo), and with the four fields empty for a password not in the table.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScannerApi {
    public static void main(String[] args) throws Exception {
        Map<String, String[]> plantas = new HashMap<>();
        for (String linea : Files.readAllLines(Path.of(args[1]))) {
            String[] campos = linea.split(";", -1);
            plantas.put(campos[0], campos);
        }
        Pattern clave = Pattern.compile("\"clave\"\\s*:\\s*\"([^\"]*)\"");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/restapi/v1/scanner", exchange -> {
            Matcher m = clave.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] p = plantas.getOrDefault(m.find() ? m.group(1) : "", new String[] {"", "", "", "", ""});
            byte[] json = String.format("{\"ip\":\"%s\",\"rsocial\":\"%s\",\"frigo\":\"%s\",\"namefrigo\":\"%s\"}",
                    p[1], p[2], p[3], p[4]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 200 : 405, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
    }
}

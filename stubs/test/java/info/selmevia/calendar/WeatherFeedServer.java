// Stand-in for the weather feed servers (Hong Kong, Macau, Singapore, Taiwan and the HK AQHI feed):
// a small HTTP server on 127.0.0.1 answering each request from a data file.
package info.selmevia.calendar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * GET /REGION/NAME[.ext]?a=x&b=y is answered with the file REGION/NAME_x_y.json (or .xml) under
 * the data folder, e.g. /hk/weather.php?lang=en&dataType=fnd with hk/weather_en_fnd.json; 404 when
 * there is none. So the answer follows the request's region, station or region parameter and language.
 */
public class WeatherFeedServer {

    private final HttpServer server;
    private final File root;
    // requests answered so far, including 404s
    public volatile int requests;

    public WeatherFeedServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    // Serves the data files in stubs/test/resources/weather.
    public WeatherFeedServer() throws IOException {
        this(new File("stubs/test/resources/weather"));
    }

    public String url(String region) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + region;
    }

    // Points the app's feed addresses at this server.
    public void install() {
        AppConfig.weatherHkUrl = url("hk");
        AppConfig.weatherMoUrl = url("mo");
        AppConfig.weatherSgUrl = url("sg");
        AppConfig.weatherTwUrl = url("tw");
        AppConfig.aqhiUrl = url("aqhi") + "/aqhi.json";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests++;
        String[] path = exchange.getRequestURI().getPath().split("/");
        StringBuilder name = new StringBuilder();
        if (path.length == 3) {
            name.append(path[1]).append('/').append(path[2].replaceFirst("\\.[a-z]+$", ""));
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
                name.append('_').append(value.replaceAll("[^\\p{L}\\p{N}-]", ""));
            }
        }
        File file = null;
        for (String ext : new String[] {".json", ".xml"}) {
            File f = new File(root, name + ext);
            if (name.length() > 0 && f.isFile()) {
                file = f;
            }
        }
        byte[] body = file == null ? ("no data for " + exchange.getRequestURI()).getBytes("UTF-8")
                : Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", file == null ? "text/plain"
                : file.getName().endsWith(".xml") ? "application/xml; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(file == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

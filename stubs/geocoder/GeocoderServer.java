/*
 * Stand-in for the reverse-geocoding web service that ua.milaren.wta.AddressResolver asks (the
 * public service can't be reached here). A loopback HTTP server that answers
 * GET <any path>?latlng=<lat>,<lon> with JSON whose results[0].formatted_address is an address made
 * from the coordinates; a request without usable coordinates gets no result.
 */
package geocoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class GeocoderServer {
    private final HttpServer server;

    /**
     * Starts on the given loopback port, or on a free one for port 0.
     */
    public GeocoderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /**
     * The service URL to give AddressResolver.
     */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/geocode/json";
    }

    static String address(double lat, double lon) {
        return String.format(Locale.US, "Shore at %.4f%s %.4f%s", Math.abs(lat), lat < 0 ? "S" : "N",
                Math.abs(lon), lon < 0 ? "W" : "E");
    }

    private void answer(HttpExchange exchange) throws IOException {
        String json = "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                if (!param.startsWith("latlng=")) continue;
                String[] ll = param.substring(7).split(",");
                try {
                    double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
                    json = "{\"results\":[{\"formatted_address\":\"" + address(lat, lon) + "\"}],\"status\":\"OK\"}";
                } catch (RuntimeException e) {
                    // no usable coordinates: no result
                }
            }
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

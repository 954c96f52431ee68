// Stand-in for the elevation web service (stubs/). It answers GET ...?locations=lat,lng|lat,lng
// with {"results":[{"elevation":E,"location":{"lat":..,"lng":..}},...],"status":"OK"}, one result
// per location in the order asked. E comes by bilinear interpolation from the grid in
// elevation-grid.csv beside this file; a point outside the grid takes the nearest edge.
// Start from the project's root: java stubs/elevation/ElevationServer.java PORT [GRID_FILE]
package elevation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// A plain socket server: the request that the app sends has a raw "|" in its query, which the
// JDK's own HTTP server refuses as a bad URI.
public class ElevationServer {

    private final double south, west, step;
    /** Elevations by row (south to north) and column (west to east). */
    private final double[][] grid;

    private ElevationServer(List<String> lines) {
        List<double[]> rows = new ArrayList<>();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split(",");
            double[] row = new double[cells.length];
            for (int i = 0; i < cells.length; i++) row[i] = Double.parseDouble(cells[i].trim());
            rows.add(row);
        }
        south = rows.get(0)[0];
        west = rows.get(0)[1];
        step = rows.get(0)[2];
        grid = rows.subList(1, rows.size()).toArray(new double[0][]);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/elevation/elevation-grid.csv"));
        System.out.println("Elevation stand-in listening on http://127.0.0.1:" + port + "/");
    }

    /** Starts the server on 127.0.0.1 at this port (0 takes a free one); close it to stop. */
    public static ServerSocket start(int port, Path gridFile) throws IOException {
        ElevationServer elevations = new ElevationServer(Files.readAllLines(gridFile));
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    elevations.answer(client);
                } catch (IOException e) {
                    // the server was closed, or a client went away
                }
            }
        }, "elevation-server").start();
        return server;
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        String header = requestLine;
        while (header != null && !header.isEmpty()) header = in.readLine();

        int status = 200;
        String body;
        try {
            if (!requestLine.startsWith("GET ")) throw new IllegalArgumentException(requestLine);
            String target = requestLine.split(" ")[1];
            String locations = null;
            // Only locations is read here; the real service also takes path and samples requests
            // and encoded enc: locations, which here end as INVALID_REQUEST.
            for (String part : target.substring(target.indexOf('?') + 1).split("&")) {
                if (part.startsWith("locations=")) {
                    locations = URLDecoder.decode(part.substring(10), StandardCharsets.UTF_8);
                }
            }
            StringBuilder results = new StringBuilder();
            for (String location : locations.split("\\|")) {
                String[] latLng = location.split(",");
                double lat = Double.parseDouble(latLng[0]);
                double lng = Double.parseDouble(latLng[1]);
                if (results.length() > 0) results.append(',');
                // Each result here lacks the resolution field that the real service adds.
                results.append(String.format(Locale.ROOT,
                        "{\"elevation\":%.4f,\"location\":{\"lat\":%s,\"lng\":%s}}",
                        elevation(lat, lng), lat, lng));
            }
            body = "{\"results\":[" + results + "],\"status\":\"OK\"}";
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Bad Request")
                + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    /** Bilinear interpolation between the four grid points around the point. */
    double elevation(double lat, double lng) {
        double y = Math.max(0, Math.min(grid.length - 1, (lat - south) / step));
        double x = Math.max(0, Math.min(grid[0].length - 1, (lng - west) / step));
        int i = Math.min((int) y, grid.length - 2);
        int j = Math.min((int) x, grid[0].length - 2);
        double fy = y - i;
        double fx = x - j;
        return grid[i][j] * (1 - fx) * (1 - fy) + grid[i][j + 1] * fx * (1 - fy)
                + grid[i + 1][j] * (1 - fx) * fy + grid[i + 1][j + 1] * fx * fy;
    }
}

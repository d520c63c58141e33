/*
 * Runs the built jar as a separate Java process on a free port and polls its health_check
 * endpoint. It expects pc_version, pc_api_version, build_time, product and ref_name to be set,
 * then stops the process.
 */
package tech.brisavik.pc.pusher;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Starts the packaged jar, since VersionBean reads the jar's manifest.
 */
class HealthCheckIT {

    @Test
    void healthCheckOfThePackagedJarHasEveryField() throws Exception {
        int port;
        // Binding port 0 picks a free port. The socket is closed before the jar starts so that the
        // jar can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
                "target/pc-pusher.jar", "--server.port=" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/health-check-it.log")).start();
        try {
            HttpRequest request = HttpRequest.newBuilder(
                    URI.create("http://localhost:" + port + "/pc-pusher-api/health_check")).build();
            HttpResponse<String> response = null;
            // Up to 120 tries 500 ms apart, about a minute, give the jar time to start. Only
            // ConnectException is retried; any other error fails the test at once.
            for (int i = 0; i < 120 && response == null; i++) {
                try {
                    response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
                } catch (ConnectException e) {
                    Thread.sleep(500);
                }
            }
            assertNotNull(response);
            JSONObject body = new JSONObject(response.body());
            for (String field : List.of("pc_version", "pc_api_version", "build_time", "product", "ref_name")) {
                // isNull is true for a missing key as well as for a JSON null.
                assertFalse(body.isNull(field), field);
            }
        } finally {
            app.destroy();
        }
    }
}

/*
 * Starts the Spring Boot application, setting the servlet context path first so every endpoint is
 * served under /pc-pusher-api.
 */
package tech.brisavik.pc.pusher;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class PCPusherApplication {

    public static void main(String[] args) {
        System.setProperty("server.servlet.context-path", "/pc-pusher-api");
        SpringApplication.run(PCPusherApplication.class, args);
    }

}

/*
 * Starts the Spring Boot application, with auto-configuration and component scanning rooted at
 * this package.
 */
package norrania;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class NorraNiaApplication {

    public static void main(String[] args) {
        SpringApplication.run(NorraNiaApplication.class, args);
    }
}

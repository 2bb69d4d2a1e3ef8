package norrania;

import org.junit.runner.RunWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The application as it starts: MariaDB (database norrania_test) and the GeoServer stand-in on port 8601.
 */
@RunWith(SpringRunner.class)
@SpringBootTest
public abstract class NorraNiaTestBase {
}

/*
 * Checks the admin queue endpoints while the engine is stopped, so no job leaves the queue while
 * the test reads it. The test lists every possible job of a dataset, adds the mean jobs, counts
 * them, moves one to the front, reads the brief text listing and removes a job. The finally block
 * starts the engine again for the other test classes. A second test sends a connection-failure
 * alert and polls target/smtp-test.log for the mail.
 */
package norrania;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import norrania.service.EmailService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.hibernate.exception.JDBCConnectionException;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The queue endpoints, with the engine stopped so that the queue stays as they leave it, and the alert mail.
 */
public class QueueTest extends NorraNiaTestBase {

    @Autowired
    CoreEngine coreEngine;
    @Autowired
    EmailService emailService;

    @Test
    public void queueEndpointsShowReorderAndRemoveWaitingJobs() throws Exception {
        Map<String, Object> region = createRegion("qregion", false);
        File statDir = dir("queue");
        raster(statDir, "data.2019.01.tif", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        raster(statDir, "data.2019.02.tif", "2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2");
        createPeriodicDataset(periodicRequest("queue", region, statDir));
        String first = "queue_qregion_1-month-01-2019_mm_data";
        String second = "queue_qregion_1-month-02-2019_mm_data";
        // Stopping happens after the dataset is submitted and before jobs are added, so what the
        // endpoints add stays queued.
        coreEngine.stopEngine();
        try {
            // every job the dataset could have: 2 files x 1 vector file x 5 zonal statistic types
            assertThat(JSON.readValue(perform(asAdmin(get("/queue/jobs/dataset/queue"))).getResponse().getContentAsString(), List.class)).hasSize(10);
            // An unknown dataset gives an empty JSON array, not an error status.
            assertThat(perform(asAdmin(get("/queue/jobs/dataset/nope"))).getResponse().getContentAsString()).isEqualTo("[]");

            // ALL for every selector except the zonal type mean: 2 files x 1 vector file x 1 type
            // gives 2 jobs.
            Map<String, Object> added = json(perform(asAdmin(get("/queue/add/dataset/queue/periodicFiles/ALL/region/ALL"
                    + "/vectorFiles/ALL/periodicity/ALL/statistic/ALL/zonalStatisticTypes/mean"))));
            assertThat((List) added.get("added")).hasSize(2);
            assertThat(json(perform(asAdmin(get("/queue/count"))))).containsEntry("jobcount", 2);
            // The added jobs are queued in file order, January first.
            assertThat(coverageFileIds()).containsExactly(first, second);

            // Only the February job matches, and to/0 moves it to the first position.
            perform(asAdmin(get("/queue/move/dataset/queue/periodicFiles/" + second
                    + "/region/ALL/vectorFiles/ALL/periodicity/ALL/statistic/ALL/zonalStatisticTypes/mean/to/0")));
            assertThat(coverageFileIds()).containsExactly(second, first);
            // One line per job: coverage file id, workspace:layer of the vector file, and the
            // zonal type in parentheses, with no newline after the last line.
            assertThat(perform(asAdmin(get("/queue/brief"))).getResponse().getContentAsString())
                    .isEqualTo(second + " qregion:qregion (mean)\n" + first + " qregion:qregion (mean)");
            // the job to move already stands at the target position: it stays there, and no job is lost
            assertThat(perform(asAdmin(get("/queue/move/dataset/queue/periodicFiles/" + second
                    + "/region/ALL/vectorFiles/ALL/periodicity/ALL/statistic/ALL/zonalStatisticTypes/mean/to/0"))).getResponse().getStatus()).isEqualTo(200);
            assertThat(coverageFileIds()).containsExactly(second, first);

            // Only the file is given, so every queued job of that file is removed.
            perform(asAdmin(get("/queue/remove/dataset/queue/periodicFiles/" + second)));
            assertThat(coverageFileIds()).containsExactly(first);
        } finally {
            // Restarting in finally keeps the engine running for other tests even when an
            // assertion above fails.
            coreEngine.startEngine();
        }
    }

    private List<Object> coverageFileIds() throws Exception {
        String jobs = perform(asAdmin(get("/queue/jobs"))).getResponse().getContentAsString();
        // Reads each queued job's coverage file id, in queue order.
        return com.jayway.jsonpath.JsonPath.read(jobs, "$[*].coverageFile.fileId");
    }

    @Test
    public void aDatabaseConnectionFailureIsMailedToTheRecipients() throws Exception {
        // The exception is only constructed; no database connection actually fails.
        emailService.sendMail(new JDBCConnectionException("Communications link failure", new SQLException("Connection refused")));
        // The log may not exist yet when polling starts; a read error counts as not sent yet, and
        // polling goes on for up to 10 seconds.
        assertThat(eventually(10, () -> {
            try {
                String mail = new String(Files.readAllBytes(Paths.get("target/smtp-test.log")), StandardCharsets.UTF_8);
                return mail.contains("To: admin@localhost") && mail.contains("Subject: NorraNia Alert!")
                        && mail.contains("Communications link failure");
            } catch (java.io.IOException e) {
                return false;
            }
        })).isTrue();
    }
}

/*
 * Checks the records seeded when the base class's context starts: the admin account with its
 * password and roles, a disabled test user, and entries in the CRS, statistic, zonal type and
 * periodicity tables.
 */
package norrania;

import static org.assertj.core.api.Assertions.assertThat;

import norrania.persistence.CrsRepository;
import norrania.persistence.PeriodicityDetailsRepository;
import norrania.persistence.RoleRepository;
import norrania.persistence.StatisticDetailsRepository;
import norrania.persistence.UserRepository;
import norrania.persistence.ZonalStatisticTypeRepository;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public class StartupTest extends NorraNiaTestBase {

    @Autowired
    UserRepository userRepository;
    @Autowired
    RoleRepository roleRepository;
    @Autowired
    CrsRepository crsRepository;
    @Autowired
    StatisticDetailsRepository statisticDetailsRepository;
    @Autowired
    ZonalStatisticTypeRepository zonalStatisticTypeRepository;
    @Autowired
    PeriodicityDetailsRepository periodicityDetailsRepository;

    @Test
    public void startUpSeedsTheDatabase() {
        // findByEmail is called anew for each check; Spring Data gives null for a missing user, so
        // a missing admin would fail here with a NullPointerException.
        assertThat(userRepository.findByEmail("admin").isEnabled()).isTrue();
        // A fresh BCryptPasswordEncoder can check the stored hash, since a bcrypt hash carries its
        // own salt and cost.
        assertThat(new BCryptPasswordEncoder().matches("CHANGE_ME", userRepository.findByEmail("admin").getPassword())).isTrue();
        assertThat(userRepository.findByEmail("admin").getRoles())
                .contains(roleRepository.findByName("ROLE_ADMIN"), roleRepository.findByName("ROLE_DATASET_ADMIN"));
        assertThat(userRepository.findByEmail("test.user@mail.example").isEnabled()).isFalse();
        assertThat(crsRepository.findByCode("EPSG:4326")).isNotNull();
        assertThat(statisticDetailsRepository.findByName("mean_data").getParseType()).isEqualTo("tmean");
        assertThat(zonalStatisticTypeRepository.findByName("median")).isNotNull();
        assertThat(periodicityDetailsRepository.findByName("1-dekad")).isNotNull();
    }
}

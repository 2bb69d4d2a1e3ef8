/*
 * Seeds reference data and default accounts. It adds statistic details from AppConfig's parallel
 * lists, the configured zonal statistic types, a fixed list of periodicities, three roles, an
 * admin user and a test user. When the CRS table is empty it also loads CRS codes from a bundled
 * CSV. Each step checks for existing entries before saving. Roles and users are created while a
 * temporary ROLE_ADMIN authentication sits in the security context, which is cleared afterwards.
 */
package norrania.util;

import com.google.common.collect.Lists;

import norrania.config.AppConfig;
import norrania.model.Crs;
import norrania.model.PeriodicityDetails;
import norrania.model.Role;
import norrania.model.StatisticDetails;
import norrania.model.User;
import norrania.model.ZonalStatisticType;
import norrania.persistence.PeriodicityDetailsRepository;
import norrania.persistence.RoleRepository;
import norrania.persistence.StatisticDetailsRepository;
import norrania.persistence.SupportedFormatRepository;
import norrania.security.CustomUserDetails;
import norrania.service.CrsService;
import norrania.service.UserService;
import norrania.service.ZonalStatisticTypeService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.stereotype.Component;

@Component
public class NorraNiaConfigurationInitializer {

	@Autowired
	AppConfig appConfig;

	@Autowired
	UserService userService;

	@Autowired
	RoleRepository roleRepository;

	@Autowired
	SupportedFormatRepository supportedFormatRepository;

	@Autowired
	PeriodicityDetailsRepository periodicityDetailsRepository;

	@Autowired
	StatisticDetailsRepository statisticDetailsRepository;

	@Autowired
	ZonalStatisticTypeService zonalStatisticTypeService;

	@Autowired
	CrsService crsService;

	/**
	 * Guards init so a second call on the same instance returns at once. It is set before any work
	 * is done, so a call that fails partway is not rerun on this instance.
	 */
	boolean initialized = false;

	Logger logger = Logger.getLogger(this.getClass().getName());

	public void init() {

		if (this.initialized) {
			return;
		}

		this.initialized = true;

		this.logger.info("Initializing system settings.");

		List<StatisticDetails> statisticDetailsList = Lists.newArrayList(this.statisticDetailsRepository.findAll());
		// The five config lists are read in parallel by index, so each must have at least as many
		// entries as the names list.
		List<String> statisticNames = this.appConfig.getStatisticNames();
		List<String> statisticLabels = this.appConfig.getStatisticLabels();
		List<String> filePrefixNames = this.appConfig.getStatisticFilePrefixes();
		List<String> parseTypes = this.appConfig.getStatisticParseTypes();
		List<Boolean> unitlessValues = this.appConfig.getStatisticUnitless();
		for (int i = 0; i < statisticNames.size(); i++) {
			StatisticDetails statisticDetails = new StatisticDetails(statisticNames.get(i));
			statisticDetails.setLabel(statisticLabels.get(i));
			statisticDetails.setDefaultFileNamePrefix(filePrefixNames.get(i));
			statisticDetails.setParseType(parseTypes.get(i));
			statisticDetails.setUnitless(unitlessValues.get(i));
			// Whether a statistic exists is judged by StatisticDetails.equals against the rows
			// read before the loop.
			if (!statisticDetailsList.contains(statisticDetails)) {
				this.statisticDetailsRepository.save(statisticDetails);
			}
		}

		for (String supportedZonalStatisticType : this.appConfig.getSupportedZonalStatisticTypes()) {
			// A null lookup means the type is absent, so a new one is saved under that name.
			if (this.zonalStatisticTypeService.findByName(supportedZonalStatisticType) == null) {
				this.zonalStatisticTypeService.save(new ZonalStatisticType(supportedZonalStatisticType));
			}
		}

		List<PeriodicityDetails> periodicityDetailsList = Lists
				.newArrayList(this.periodicityDetailsRepository.findAll());
		// Fixed periodicity names. Each is saved unless PeriodicityDetails.equals finds it among
		// the stored rows.
		List<String> periodicityNames = new ArrayList<String>(
				Arrays.asList("1-day", "1-pentad", "1-sevenday", "1-dekad", "1-fourteenday", "1-month", "2-month", "3-month"));
		for (String periodicityName : periodicityNames) {
			PeriodicityDetails periodicityDetails = new PeriodicityDetails(periodicityName);
			if (!periodicityDetailsList.contains(periodicityDetails)) {
				this.periodicityDetailsRepository.save(periodicityDetails);
			}
		}

		// Temporarily authenticate as an administrator while roles and users are created.
		User tmpAdmin = new User("FirstName", "LastName", "email", "password");
		// This user is never saved. It only carries the ROLE_ADMIN authority into the security
		// context.
		CustomUserDetails userDetails = new CustomUserDetails(tmpAdmin);
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		authorities.add(new SimpleGrantedAuthority("ROLE_ADMIN"));
		PreAuthenticatedAuthenticationToken authentication = new PreAuthenticatedAuthenticationToken(userDetails,
				"password", authorities);
		SecurityContextHolder.getContext().setAuthentication(authentication);
		
		// Add user roles if they don't yet exist
		Role roleUser = createRole("ROLE_USER");
		Role roleAdmin = createRole("ROLE_ADMIN");
		Role roleDatasetAdmin = createRole("ROLE_DATASET_ADMIN");

		// Create administrative user if it doesn't exist and assign its roles
		User admin = this.userService.getUserByEmail("admin");
		if (admin == null) {
			// registerUser hashes CHANGE_ME and attaches ROLE_USER itself. The addRole calls below
			// then apply to new and existing admins alike, followed by a save on every run.
			admin = this.userService.registerUser(new User("Admin", "User", "admin", "CHANGE_ME", true));
		}
		admin.addRole(roleUser);
		admin.addRole(roleAdmin);
		admin.addRole(roleDatasetAdmin);
		this.userService.updateUser(admin);


		// Create a default non-admin user with roles if it doesn't exist
		User testUser = this.userService.getUserByEmail("test.user@mail.example");
		if (testUser == null) {
			testUser = new User("The", "Dude", "test.user@mail.example", "CHANGE_ME", false);
			testUser.addRole(roleUser);
			testUser.addRole(roleDatasetAdmin);
			// This call both hashes the plain password and performs the first save of the new
			// user. registerUser is not used, which is why ROLE_USER is added explicitly above.
			this.userService.updateUserWithPasswordChange(testUser);
		}

		
		// Unauthenticate user.
		SecurityContextHolder.clearContext();

		if (!this.crsService.isPopulated()) {
			InputStream in = this.getClass().getResourceAsStream("/crs_codes.csv");
			try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
				String line;
				while ((line = br.readLine()) != null) {
					// Splitting a fully quoted line such as "A","B","C" on the "," separator
					// leaves a stray quote at the start of the first field and the end of the
					// last, which the regex strips. Only the code from field 0 is stored.
					String[] dataItems = line.split("\",\"");
					String srsName = dataItems[1].replaceAll("(^\"|\"$)", "");
					String description = dataItems[2].replaceAll("(^\"|\"$)", "");
					String code = dataItems[0].replaceAll("(^\"|\"$)", "");
					Crs crs = new Crs(code);
					this.crsService.save(crs);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the stored role with this name, saving a new one first when none exists.
	 */
	private Role createRole(String name) {
		Role role = this.roleRepository.findByName(name);
		if (role == null) {
			role = this.roleRepository.save(new Role(name));
		}
		return role;
	}
}

/*
 * Wires Spring Security: sign-in looks users up by email and wraps them as CustomUserDetails,
 * passwords are checked with BCrypt, and one HTTP chain sets access. Admin pages and /queue need
 * ADMIN or DATASET_ADMIN, the two account-update endpoints need any signed-in user, and everything
 * else is open. Requests lacking a sign-in are handed to the REST entry point, and method-level
 * @PreAuthorize checks are enabled.
 */
package norrania.security;

import norrania.model.User;
import norrania.persistence.UserRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;

/**
 * Sign-in by email and password with the form on the index page; the admin pages and API for dataset admins.
 * Requests that change data carry the CSRF token: forms as the field _csrf, scripts as the header X-XSRF-TOKEN with
 * the value of the cookie XSRF-TOKEN.
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfiguration extends WebSecurityConfigurerAdapter {

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private RESTAuthenticationEntryPoint restAuthenticationEntryPoint;

    @Bean
    @Override
    public UserDetailsService userDetailsService() {
        // An unknown email raises UsernameNotFoundException, which sign-in reports as bad
        // credentials.
        return email -> {
            User user = userRepository.findByEmail(email);
            if (user == null) {
                throw new UsernameNotFoundException("No user '" + email + "'");
            }
            return new CustomUserDetails(user);
        };
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // Stored passwords must be BCrypt hashes; any other stored text never matches.
        auth.userDetailsService(userDetailsService()).passwordEncoder(new BCryptPasswordEncoder());
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Matchers apply in order, so anyRequest().permitAll() must stay last; defaultSuccessUrl
        // with false returns the user to the page first asked for and falls back to /.
        http.cors().and().csrf().csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse()).and()
                .exceptionHandling().authenticationEntryPoint(restAuthenticationEntryPoint).and()
                .authorizeRequests()
                .antMatchers("/admin", "/admin/**", "/queue/**").hasAnyRole("ADMIN", "DATASET_ADMIN")
                .antMatchers("/rest/updateUserDetails", "/rest/updateUserPassword").authenticated()
                .anyRequest().permitAll().and()
                .formLogin().loginPage("/").loginProcessingUrl("/login").defaultSuccessUrl("/", false).and()
                .logout().logoutSuccessUrl("/");
    }
}

/*
 * Drives the web application through MockMvc via the inherited perform. The helpers build on each
 * other: signUp posts the form, errors reads the validation result it leaves, signIn gives a
 * session that later requests reuse, and putJson sends a JSON body within that session. Users are
 * either made by sign-up or saved straight through the repository with a bcrypt-encoded password,
 * so signing in checks the same kind of hash the application stores.
 */
package norrania;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import norrania.model.Role;
import norrania.model.User;
import norrania.persistence.RoleRepository;
import norrania.persistence.UserRepository;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Sign-up, sign-in and out, own account changes, user management by the admin, and who may see the admin pages.
 */
public class UserAccountsTest extends NorraNiaTestBase {

    @Autowired
    UserRepository userRepository;
    @Autowired
    RoleRepository roleRepository;

    /**
     * Posts the sign-up form with a CSRF token; the name fields are fixed, so cases differ only in
     * email, the two passwords and affiliation.
     */
    private MvcResult signUp(String email, String password, String password2, String affiliation) throws Exception {
        return perform(post("/signup").with(csrf()).param("firstName", "Ada").param("lastName", "Lovelace")
                .param("affiliation", affiliation).param("email", email)
                .param("password", password).param("password2", password2));
    }

    private Map<String, List<String>> errors(MvcResult result) {
        // A rejected sign-up redirects back to /signup; asserting that first makes an unexpected
        // success fail here rather than on a null map. The flash attribute maps each field to its
        // messages.
        assertThat(result.getResponse().getRedirectedUrl()).isEqualTo("/signup");
        return (Map<String, List<String>>) result.getFlashMap().get("errors");
    }

    private MockHttpSession signIn(String email, String password) throws Exception {
        // Success is taken as a redirect to '/', which returns the session holding the login; any
        // other redirect gives null, and a response with no redirect would throw a
        // NullPointerException.
        MvcResult result = perform(formLogin("/login").user(email).password(password));
        return result.getResponse().getRedirectedUrl().equals("/") ? (MockHttpSession) result.getRequest().getSession() : null;
    }

    private MvcResult putJson(MockHttpServletRequestBuilder request, MockHttpSession session, Object body) throws Exception {
        // Used with POST and DELETE as well as PUT; the body is written with the inherited JSON
        // mapper and the CSRF token is always added.
        return perform(request.session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body)));
    }

    @Test
    public void visitorSignsUpDisabledUntilAnAdminEnablesIt() throws Exception {
        assertThat(perform(get("/")).getResponse().getContentAsString()).contains("action=\"/login\"").contains("name=\"_csrf\"");
        assertThat(perform(get("/signup")).getResponse().getContentAsString()).contains("name=\"password2\"").contains("name=\"_csrf\"");

        // Each case has exactly one fault, and containsOnlyKeys proves only that field is flagged:
        // empty affiliation, a repeat that differs (flagged under password), and an address
        // without a domain. 'admin', the seeded admin's login, is refused as an email too.
        assertThat(errors(signUp("ada@mail.example", "secret", "secret", ""))).containsOnlyKeys("affiliation");
        assertThat(errors(signUp("ada@mail.example", "secret", "other", "Analytical"))).containsOnlyKeys("password");
        assertThat(errors(signUp("not-an-email", "secret", "secret", "Analytical"))).containsOnlyKeys("email");
        assertThat(errors(signUp("admin", "secret", "secret", "Analytical")).get("email"))
                .containsExactly("Must be a valid email address.");

        // A valid sign-up redirects home with a thank-you message and stores the user disabled,
        // with ROLE_USER as its only role; the same address again is refused.
        MvcResult accepted = signUp("ada@mail.example", "secret", "secret", "Analytical");
        assertThat(accepted.getResponse().getRedirectedUrl()).isEqualTo("/");
        assertThat(accepted.getFlashMap().get("message")).asString().startsWith("Thank you");
        User ada = userRepository.findByEmail("ada@mail.example");
        assertThat(ada.isEnabled()).isFalse();
        assertThat(ada.getRoles()).containsExactly(roleRepository.findByName("ROLE_USER"));
        assertThat(errors(signUp("ada@mail.example", "secret", "secret", "Analytical")).get("email"))
                .containsExactly("This email address is already in use.");

        // A disabled account cannot sign in; after the admin's toggle reports enabled true, the
        // same credentials give a session.
        assertThat(signIn("ada@mail.example", "secret")).isNull();
        MockHttpSession admin = signIn("admin", "CHANGE_ME");
        Map<String, Object> toggled = json(putJson(put("/admin/ui/toggleUserEnabled"), admin, map("userId", ada.getId().intValue())));
        assertThat(toggled).containsEntry("enabled", true);
        assertThat(signIn("ada@mail.example", "secret")).isNotNull();
    }

    @Test
    public void signedInUserChangesOwnEmailAndPassword() throws Exception {
        // Saved enabled with ROLE_USER; the password is bcrypt-encoded so the login check can
        // match it.
        User user = new User("Grace", "Hopper", "grace@mail.example", new BCryptPasswordEncoder().encode("cobol"), true);
        user.addRole(roleRepository.findByName("ROLE_USER"));
        userRepository.save(user);
        MockHttpSession session = signIn("grace@mail.example", "cobol");

        // Order matters: the two refused changes leave 'cobol' in place, the third sets
        // 'flowmatic', which the later change then gives as the old password.
        Map<String, Object> wrong = json(putJson(post("/rest/updateUserPassword"), session,
                map("oldPassword", "fortran", "newPassword", "flowmatic", "repeatPassword", "flowmatic")));
        assertThat(wrong).containsEntry("error", "Old password is incorrect");
        Map<String, Object> mismatch = json(putJson(post("/rest/updateUserPassword"), session,
                map("oldPassword", "cobol", "newPassword", "flowmatic", "repeatPassword", "other")));
        assertThat(mismatch).containsEntry("error", "Password and repeat password do not match");
        assertThat(json(putJson(post("/rest/updateUserPassword"), session,
                map("oldPassword", "cobol", "newPassword", "flowmatic", "repeatPassword", "flowmatic"))))
                .containsEntry("message", "Password updated successfully");

        assertThat(json(putJson(post("/rest/updateUserDetails"), session, map("email", ""))))
                .containsEntry("error", "Email must not be empty");
        assertThat(json(putJson(post("/rest/updateUserDetails"), session, map("email", "amazing.grace@mail.example"))))
                .containsEntry("email", "amazing.grace@mail.example");
        // the same session goes on under the new email; a request without the CSRF token changes nothing
        assertThat(json(putJson(post("/rest/updateUserPassword"), session,
                map("oldPassword", "flowmatic", "newPassword", "compiler", "repeatPassword", "compiler"))))
                .containsEntry("message", "Password updated successfully");
        // Without the CSRF token the request gets 403; the sign-in below under the new email with
        // 'compiler' shows that both earlier changes held and this one did not.
        assertThat(perform(post("/rest/updateUserDetails").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"email\":\"x@mail.example\"}")).getResponse().getStatus()).isEqualTo(403);
        assertThat(signIn("amazing.grace@mail.example", "compiler")).isNotNull();
        // Logging out with CSRF redirects home; the same session then counts as anonymous, and an
        // XMLHttpRequest to a protected URL gets 401 instead of a redirect.
        assertThat(perform(post("/logout").session(session).with(csrf())).getResponse().getRedirectedUrl()).isEqualTo("/");
        assertThat(perform(post("/rest/updateUserDetails").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"email\":\"x@mail.example\"}").header("X-Requested-With", "XMLHttpRequest")).getResponse().getStatus())
                .isEqualTo(401);
    }

    @Test
    public void adminManagesUsers() throws Exception {
        User user = new User("Alan", "Turing", "alan@mail.example", new BCryptPasswordEncoder().encode("enigma"), true);
        user.addRole(roleRepository.findByName("ROLE_USER"));
        Long id = userRepository.save(user).getId();
        MockHttpSession admin = signIn("admin", "CHANGE_ME");

        List<Map<String, Object>> users = JSON.readValue(perform(get("/admin/ui/users").session(admin)).getResponse().getContentAsString(), List.class);
        assertThat(users).extracting("email").contains("admin", "alan@mail.example");
        // Only the first listed user is checked for a missing password key.
        assertThat(users.get(0)).doesNotContainKey("password");

        Role adminRole = roleRepository.findByName("ROLE_ADMIN");
        // The first call adds ROLE_ADMIN and the second removes it, each checked on the reloaded
        // user.
        json(putJson(put("/admin/ui/toggleUserAdmin"), admin, map("userId", id.intValue())));
        assertThat(userRepository.findOne(id).getRoles()).contains(adminRole);
        json(putJson(put("/admin/ui/toggleUserAdmin"), admin, map("userId", id.intValue())));
        assertThat(userRepository.findOne(id).getRoles()).doesNotContain(adminRole);
        // Toggling the enabled user reports false, but the test expects true for the signed-in
        // admin's own account, which was enabled, so that toggle must not disable it.
        assertThat(json(putJson(put("/admin/ui/toggleUserEnabled"), admin, map("userId", id.intValue())))).containsEntry("enabled", false);
        assertThat(json(putJson(put("/admin/ui/toggleUserEnabled"), admin, map("userId", userRepository.findByEmail("admin").getId().intValue()))))
                .containsEntry("enabled", true);

        // The id goes in a JSON body; the message names the removed email, and findOne then gives
        // null.
        assertThat(json(putJson(delete("/admin/ui/users"), admin, map("id", id.intValue())))).containsEntry("message", "Removed user alan@mail.example");
        assertThat(userRepository.findOne(id)).isNull();
    }

    @Test
    public void adminPagesAreForDatasetAdminsOnly() throws Exception {
        // For anonymous requests, a page request is redirected home, while XMLHttpRequests to
        // admin data and the queue count get 401.
        assertThat(perform(get("/admin")).getResponse().getRedirectedUrl()).isEqualTo("/");
        assertThat(perform(get("/admin/datasets").header("X-Requested-With", "XMLHttpRequest")).getResponse().getStatus()).isEqualTo(401);
        assertThat(perform(get("/queue/count").header("X-Requested-With", "XMLHttpRequest")).getResponse().getStatus()).isEqualTo(401);

        User user = new User("Plain", "User", "plain@mail.example", new BCryptPasswordEncoder().encode("plain"), true);
        user.addRole(roleRepository.findByName("ROLE_USER"));
        userRepository.save(user);
        MockHttpSession plain = signIn("plain@mail.example", "plain");
        // A signed-in user with only ROLE_USER gets 403 on the admin page, not a redirect.
        assertThat(perform(get("/admin").session(plain)).getResponse().getStatus()).isEqualTo(403);

        // a dataset admin sees the admin page, but user management is for admins
        User datasetAdmin = new User("Data", "Admin", "data.admin@mail.example", new BCryptPasswordEncoder().encode("data"), true);
        datasetAdmin.addRole(roleRepository.findByName("ROLE_DATASET_ADMIN"));
        userRepository.save(datasetAdmin);
        MockHttpSession session = signIn("data.admin@mail.example", "data");
        assertThat(perform(get("/admin").session(session)).getResponse().getContentAsString()).contains("NorraNia admin");
        assertThat(perform(get("/admin/ui/users").session(session)).getResponse().getStatus()).isEqualTo(403);
    }
}

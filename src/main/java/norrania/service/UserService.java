/*
 * Declares user account operations guarded by Spring Security method annotations. Each guarded
 * method lets an admin through, and otherwise requires an authenticated caller whose principal
 * matches the user concerned.
 */
package norrania.service;

import norrania.model.User;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;

public interface UserService {
	
	/**
	 * Has no security annotation, so any caller may register.
	 */
	User registerUser(final User aUser);

	@PreAuthorize("(isAuthenticated() && #user.email == principal.username) "
			+ "or hasRole('ADMIN')")
	User changeUserPassword(final User user, final String password);
	
	/**
	 * Matches on the id rather than the email; a user without an id passes only as admin.
	 */
	@PreAuthorize("(isAuthenticated() && #user.id != null && #user.id == principal.id) "
			+ "or hasRole('ADMIN')")
	User updateUser(final User user);
	
	@PreAuthorize("(isAuthenticated() && #user.email == principal.username) "
			+ "or hasRole('ADMIN')")
	User updateUserWithPasswordChange(final User user);

	@PreAuthorize("(isAuthenticated() && #user.email == principal.username) or hasRole('ADMIN')")
	void removeUser(User user);
	
	/**
	 * Checked after the call runs, against the email of the returned user.
	 */
	@PostAuthorize("(isAuthenticated() && returnObject.email == principal.username) or hasRole('ADMIN')")
	User getUser(final Long id);

	/**
	 * Checked after the call, against the email argument rather than the returned user.
	 */
	@PostAuthorize("(isAuthenticated() && #email == principal.username) or hasRole('ADMIN')")
	User getUserByEmail(final String email);
	
	@PreAuthorize("hasRole('ADMIN')")
	Iterable<User> listUsers();
}

/*
 * Lets the signed-in user change their own email or password through JSON bodies under /rest. Both
 * handlers find the user through the email held in the current security principal, not through any
 * id in the request. The email change also writes the new address back into the principal, so
 * later requests in the same session still look up the same user.
 */
package norrania.controller;

import norrania.model.User;
import norrania.service.UserService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Allows cross-origin calls, and every route below is prefixed with /rest.
 */
@RestController
@RequestMapping("/rest")
@CrossOrigin
public class UserContoller {
	
	@Autowired
	UserService userService;

	/**
	 * Expects a body with an "email" key. On any check failure it returns a map with "error" and
	 * changes nothing.
	 */
	@RequestMapping("updateUserDetails")
	public Map<String, Object> updateUserDetails(@RequestBody Map<String, Object> request, HttpServletResponse response) {
		
		Map<String, Object> responseMap = new HashMap<String, Object>();
		
		// The body value is cast to String, so a missing key gives null, which the empty check
		// below rejects.
		String email = (String) request.get("email");
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// The principal must be a User instance. The lookup uses the principal's current email,
		// not the one in the request.
		User user = userService.getUserByEmail(((User) auth.getPrincipal()).getEmail());
		
		// The error text quotes the requested email, even though the lookup used the principal's
		// email.
		if (user == null) {
			responseMap.put("error", "No user for email '" + email + "'");
			return responseMap;
		}
		
		// An account whose stored email is exactly "admin" cannot change its email.
		if (user.getEmail().equals("admin")) {
			responseMap.put("error", "Cannot change email for admin");
			return responseMap;
		}
		
		// isEmpty rejects both null and "". This check runs only after the user has been found and
		// the admin check has passed.
		if (StringUtils.isEmpty(email)) {
			responseMap.put("error", "Email must not be empty");
			return responseMap;
		}
		
		// The entity is saved first, and then the principal's email is replaced. Without that
		// second step, the next request would look up the old address through getUserByEmail.
		user.setEmail(email);
		userService.updateUser(user);
		((User) auth.getPrincipal()).setEmail(email);
		
		// On success the new email and the user's id are returned with the message.
		responseMap.put("message", "User successfully updated");
		responseMap.put("email", email);
		responseMap.put("id", user.getId());
		
		return responseMap;
	}
	
	/**
	 * Expects "oldPassword", "newPassword" and "repeatPassword" in the body. Every failure returns
	 * a map with "error" and leaves the stored password unchanged.
	 */
	@RequestMapping("updateUserPassword")
	public Map<String, Object> updateUserPassword(@RequestBody Map<String, Object> request, HttpServletResponse response) {
		
		Map<String, Object> responseMap = new HashMap<String, Object>();
		String oldPassword = (String) request.get("oldPassword");
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		User user = userService.getUserByEmail(((User) auth.getPrincipal()).getEmail());
		
		// The old password is checked against the stored BCrypt hash before the new values are
		// read.
		if(!new BCryptPasswordEncoder().matches(oldPassword, user.getPassword())) {
			responseMap.put("error", "Old password is incorrect");
			return responseMap;
		}
		
		String newPassword = (String) request.get("newPassword");
		String repeatPassword = (String) request.get("repeatPassword");
		
		// newPassword must be present in the body, because equals is called on it; the two values
		// must match exactly, including case.
		if(!newPassword.equals(repeatPassword)) {
			responseMap.put("error", "Password and repeat password do not match");
			return responseMap;
		}
		
		// The plain new value is set on the entity and not encoded in this method; it is then
		// handed to updateUserWithPasswordChange.
		user.setPassword(newPassword);
		userService.updateUserWithPasswordChange(user);
		
		responseMap.put("message", "Password updated successfully");
		
		return responseMap;
	}
	
}

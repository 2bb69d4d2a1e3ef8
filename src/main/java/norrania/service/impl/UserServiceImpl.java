/*
 * Spring service that stores users through the user repository. A fresh BCrypt encoder hashes the
 * password before any save that takes a new password. registerUser also attaches the role stored
 * under ROLE_USER. Lookups, listing and deletion pass straight through to the repositories.
 */
package norrania.service.impl;

import norrania.model.User;
import norrania.persistence.RoleRepository;
import norrania.persistence.UserRepository;
import norrania.service.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {

	@Autowired
	private UserRepository userRepository;
	@Autowired
	private RoleRepository roleRepository;
	
	@Override
	public User registerUser(User user) {
		// The password field must hold plain text on entry, because it is overwritten here by its
		// BCrypt hash.
		user.setPassword(new BCryptPasswordEncoder().encode(user.getPassword()));
		user.addRole(this.roleRepository.findByName("ROLE_USER"));
		
		return this.userRepository.save(user);
	}

	@Override
	public User changeUserPassword(User user, String newPassword) {
		user.setPassword(new BCryptPasswordEncoder().encode(newPassword));
		return this.userRepository.save(user);
	}

	@Override
	public User updateUser(User user) {
		// Saves without touching the password, so whatever hash the user already holds is stored
		// as is.
		return this.userRepository.save(user);
	}

	@Override
	public User updateUserWithPasswordChange(User user) {
		// Like registerUser this expects plain text in the password field, but no role is added.
		user.setPassword(new BCryptPasswordEncoder().encode(user.getPassword()));
		return this.userRepository.save(user);
	}

	@Override
	public void removeUser(User user) {
		this.userRepository.delete(user);
	}

	@Override
	public User getUser(Long id) {
		return this.userRepository.findOne(id);
	}

	@Override
	public User getUserByEmail(String email) {
		return  this.userRepository.findByEmail(email);
	}

	@Override
	public Iterable<User> listUsers() {
		return this.userRepository.findAll();
	}

}

/*
 * Spring Data CRUD repository for Role entities keyed by Long, with a lookup by name.
 */
package norrania.persistence;

import norrania.model.Role;

import org.springframework.data.repository.CrudRepository;

public interface RoleRepository extends CrudRepository<Role, Long> {
	Role findByName(String name);

}

package norrania.persistence;

import norrania.model.User;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository to support CRUD operations on the {@link User}
 * Domain entity
 *
 * @see User
 */
public interface UserRepository extends
        CrudRepository<User, Long> {


    User findByEmail(String email);

}

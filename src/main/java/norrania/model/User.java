/*
 * JPA entity for an account, unique by email, with a password, a confirmation password, an enabled
 * flag and an eagerly loaded role set. Jackson accepts the password on input but never writes it
 * out, and ignores the confirmation field in both directions, which JPA does not store either. New
 * users start disabled unless the five-argument constructor says otherwise.
 */
package norrania.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Transient;

/**
 * A user of the site, who signs in with the email address.
 */
@Entity
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    protected Long id;

    protected String firstName;
    protected String lastName;
    protected String affiliation;

    @Column(unique = true)
    protected String email;

    /**
     * WRITE_ONLY lets a request body set the password while every JSON response omits it.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    protected String password;

    /**
     * Transient keeps this value out of the database, and JsonIgnore keeps it out of JSON, so it
     * is set and read only through its accessors.
     */
    @Transient
    @JsonIgnore
    protected String password2;

    protected boolean enabled = false;

    /**
     * EAGER loads the roles together with the user, so they are available after the persistence
     * session ends.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    protected Set<Role> roles = new HashSet<>();

    public User() {
    }

    public User(String firstName, String lastName, String email, String password) {
        // Delegates with enabled set to false.
        this(firstName, lastName, email, password, false);
    }

    public User(String firstName, String lastName, String email, String password, boolean enabled) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.enabled = enabled;
    }

    public Long getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword2() {
        return password2;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    /**
     * Adding a role whose name is already in the set changes nothing, by Role's name-based
     * equality and the HashSet.
     */
    public void addRole(Role role) {
        roles.add(role);
    }

    public void removeRole(Role role) {
        roles.remove(role);
    }
}

/*
 * Adapts an application User to the Spring Security UserDetails contract by copying it at
 * construction: the super constructor takes names, email, password and enabled flag, then id,
 * affiliation and roles are copied into the inherited fields. The email serves as the username,
 * and the expiry and lock checks always pass, so among the account-status checks only the
 * inherited enabled flag can refuse a user.
 */
package norrania.security;

import norrania.model.Role;
import norrania.model.User;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The signed-in user: a copy of the user, named by its email, with its role names as authorities.
 */
public class CustomUserDetails extends User implements UserDetails {

    public CustomUserDetails(User user) {
        super(user.getFirstName(), user.getLastName(), user.getEmail(), user.getPassword(), user.isEnabled());
        this.id = user.getId();
        this.affiliation = user.getAffiliation();
        this.roles.addAll(user.getRoles());
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Role names pass through as they are; hasAnyRole in the security configuration matches
        // authorities with the ROLE_ prefix, so stored role names must carry it.
        return getRoles().stream().map(Role::getName).map(SimpleGrantedAuthority::new).collect(Collectors.toList());
    }

    @Override
    public String getUsername() {
        return getEmail();
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }
}

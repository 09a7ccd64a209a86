/*
 * Checks the HTTP Basic username and password against two configured properties. On a match it
 * returns a new token holding ROLE_ENDPOINT_ADMIN, the role the /manage chain requires.
 */
package com.ellerel.token.authentication;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

@Component
public class ManagerAuthenticationProvider implements AuthenticationProvider {
    public static final String ROLE_ADMIN = "ENDPOINT_ADMIN";
    /**
     * Both properties default to N/A when unset. If only one is set, the other is still compared
     * as the literal text N/A.
     */
    @Value("${security.user.name:N/A}")
    String username;
    @Value("${security.user.password:N/A}")
    String password;


    @Override
    public Authentication authenticate(Authentication authentication) {
        // When neither property is set, the incoming token is marked unauthenticated and handed
        // back, and no comparison is made.
        if ("N/A".equals(username) && "N/A".equals(password)) {
            authentication.setAuthenticated(false);
        } else if (username.equals(authentication.getPrincipal())
                && password.equals(authentication.getCredentials())) {
            authentication = new UsernamePasswordAuthenticationToken(
                    authentication.getPrincipal(),
                    authentication.getCredentials(),
                    Collections.singletonList(new SimpleGrantedAuthority("ROLE_" + ROLE_ADMIN)));
        }
        // On a mismatch the incoming token is returned unchanged, without the admin authority.
        return authentication;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}

/*
 * Checks submitted username and password against two configured values and, on an exact match,
 * returns a new token granting ROLE_ENDPOINT_ADMIN. If neither value is configured, every attempt
 * fails. The manager chain plugs this provider in for its HTTP Basic login.
 */
package com.ellerel.token.authentication.manager;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

@Component("adminAuthenticationProvider")
public class ManagerAuthenticationProvider implements AuthenticationProvider {

    /**
     * Used without the prefix in hasRole checks. The granted authority is built as
     * ROLE_ENDPOINT_ADMIN.
     */
    public static final String ROLE_ADMIN = "ENDPOINT_ADMIN";

    /**
     * N/A is the fallback when the property is absent. authenticate treats both fields holding it
     * as "no credentials configured".
     */
    @Value("${security.user.name:N/A}")
    String username;

    @Value("${security.user.password:N/A}")
    String password;

    @Override
    public Authentication authenticate(Authentication authentication) {
        Authentication result = authentication;
        // The login is refused only when both properties are missing. If just one is missing, N/A
        // itself becomes the expected value for that field.
        if ("N/A".equals(username) && "N/A".equals(password)) {
            // authentication failed because credentials not specified
            result.setAuthenticated(false);
        } else if (username.equals(authentication.getPrincipal()) && password.equals(authentication.getCredentials())) {
            // The new token is built with an authority list, so it comes back marked
            // authenticated.
            result = new UsernamePasswordAuthenticationToken(
                    authentication.getPrincipal()
                    ,authentication.getCredentials()
                    ,Collections.singletonList(new SimpleGrantedAuthority("ROLE_" + ROLE_ADMIN)));
        }
        // On a mismatch the incoming token is returned unchanged, and no exception is thrown.
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Only username/password tokens, such as those produced by HTTP Basic, are offered to this
        // provider.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

}

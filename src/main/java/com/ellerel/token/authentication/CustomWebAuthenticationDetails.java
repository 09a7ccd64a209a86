/*
 * Authentication details that add the request's servlet path to the remote address and session
 * data kept by the Spring base class, so IpAuthenticationProvider can choose a whitelist for each
 * endpoint.
 */
package com.ellerel.token.authentication;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import org.springframework.security.web.authentication.WebAuthenticationDetails;

public class CustomWebAuthenticationDetails extends WebAuthenticationDetails {
    final String servletPath;

    /**
     * Package-private, so instances are created inside this package, as
     * CustomWebAuthenticationDetailsSource does.
     */
    CustomWebAuthenticationDetails(HttpServletRequest request) {
        super(request);
        servletPath = request.getServletPath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CustomWebAuthenticationDetails)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        CustomWebAuthenticationDetails details = (CustomWebAuthenticationDetails) o;
        return Objects.equals(servletPath, details.servletPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), servletPath);
    }
}

/*
 * Details source that makes every details object it builds a CustomWebAuthenticationDetails, which
 * IpAuthenticationProvider relies on because it casts the details to that type to read the servlet
 * path.
 */
package com.ellerel.token.authentication;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

public class CustomWebAuthenticationDetailsSource extends WebAuthenticationDetailsSource {
    @Override
    public WebAuthenticationDetails buildDetails(HttpServletRequest context) {
        return new CustomWebAuthenticationDetails(context);
    }
}

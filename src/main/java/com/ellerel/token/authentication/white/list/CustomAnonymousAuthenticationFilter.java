/*
 * Replaces the token that Spring Security's anonymous filter would create with one from the white
 * list factory, whose role depends on the caller's address and servlet path. The request's web
 * details, such as remote address and session id, are then attached. The parent calls
 * createAuthentication only when no earlier filter has set an authentication.
 */
package com.ellerel.token.authentication.white.list;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

public class CustomAnonymousAuthenticationFilter extends AnonymousAuthenticationFilter {

    /**
     * The same key is given to the parent and to every token built here, so the tokens carry the
     * key this filter was built with.
     */
    private static final String KEY = "ip-authentication";

    private final AnonymousAuthenticationTokenFactory anonymousAuthenticationTokenFactory;

    private final AuthenticationDetailsSource<HttpServletRequest, ?> detailsSource = new WebAuthenticationDetailsSource();

    public CustomAnonymousAuthenticationFilter(AnonymousAuthenticationTokenFactory anonymousAuthenticationTokenFactory) {
        super(KEY);
        this.anonymousAuthenticationTokenFactory = anonymousAuthenticationTokenFactory;
    }

    @Override
    protected Authentication createAuthentication(HttpServletRequest request) {
        // The principal is the parent's default, anonymousUser unless changed. The cast requires
        // it to be a String.
        AbstractAuthenticationToken auth = anonymousAuthenticationTokenFactory.create(KEY, (String)super.getPrincipal(), request.getRemoteAddr(), request.getServletPath());
        // Details are attached after the factory returns, so they are set on whichever of its two
        // tokens was chosen.
        auth.setDetails(this.detailsSource.buildDetails(request));
        return auth;
    }

}

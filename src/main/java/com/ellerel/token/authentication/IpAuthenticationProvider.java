/*
 * Gives an anonymous request the ROLE_VALID_IP authority when its remote address is on the
 * whitelist configured for the endpoint named in its servlet path. authenticate reads the path and
 * address from CustomWebAuthenticationDetails, picks the generate or validate list, and turns it
 * into plain addresses through resolveIpAddresses on every call. It then returns a new anonymous
 * token carrying the role or throws AccessDeniedException. The two lists are injected once from
 * properties and are only read afterwards.
 */
package com.ellerel.token.authentication;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

@Component
@PropertySource({"classpath:application.yml"})
public class IpAuthenticationProvider implements AuthenticationProvider {
    public static final String ROLE_VALID_IP = "ROLE_VALID_IP";
    private static final Logger LOGGER = LoggerFactory.getLogger(IpAuthenticationProvider.class);
    private static final Pattern DOUBLE_QUOTES = Pattern.compile("\"");

    // note the difference between 'generate' and other endpoints
    @Value("#{'${security.generate.ip-white-list}'.split(',')}")
    List<String> validRemoteAddressesForGenerateEndpoint;

    // The property is split on commas only, so entries may keep spaces or double quotes, which
    // resolveIpAddresses strips. This list serves both /validate and /invalidate.
    @Value("#{'${security.validate.ip-white-list}'.split(',')}")
    List<String> validRemoteAddressesForValidateEndpoint;


    @Override
    public boolean supports(Class<?> authentication) {
        // Only anonymous tokens are handled here, so requests are judged by address alone, with no
        // credentials.
        return AnonymousAuthenticationToken.class.isAssignableFrom(authentication);
    }

    private List<String> resolveIpAddresses(List<String> list) {
        InetAddressValidator inetAddressValidator = InetAddressValidator.getInstance();
        return list.stream().map(ip -> {
            String cleanedIp = DOUBLE_QUOTES.matcher(ip).replaceAll("").trim();
            if (!"*".equals(cleanedIp) && !inetAddressValidator.isValid(cleanedIp)) {
                try {
                    InetAddress[] address = InetAddress.getAllByName(cleanedIp);
                    return Arrays.stream(address)
                            .map(InetAddress::getHostAddress)
                            .toList();
                } catch (UnknownHostException e) {
                    return Collections.<String>emptyList();
                }
            } else {
                return Collections.singletonList(cleanedIp);
            }
        }).collect(ArrayList::new, List::addAll, List::addAll);
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        CustomWebAuthenticationDetails details = (CustomWebAuthenticationDetails) authentication.getDetails();
        String remoteAddress = details.getRemoteAddress();
        String servletPath = details.servletPath;
        // Paths are matched by substring in this order, so a path containing /generate uses the
        // generate list even if it also contains /validate. "/invalidate" does not contain
        // "/validate", so it reaches the third branch.
        if (servletPath.contains("/generate")) {
            List<String> validAddresses = resolveIpAddresses(validRemoteAddressesForGenerateEndpoint);
            LOGGER.debug("Endpoint /generate called from {}, valid IPs are {}", remoteAddress, validAddresses);
            // The comparison is exact string equality with the remote address, so an IPv6 address
            // must be listed in the same text form the container reports.
            if (validAddresses.contains("*") || validAddresses.contains(remoteAddress)) {
                return makeAuthentication(authentication);
            }
        } else if (servletPath.contains("/validate")) {
            List<String> validAddresses = resolveIpAddresses(validRemoteAddressesForValidateEndpoint);
            LOGGER.debug("Endpoint /validate called from {}, valid IPs are {}", remoteAddress, validAddresses);
            if (validAddresses.contains("*") || validAddresses.contains(remoteAddress)) {
                return makeAuthentication(authentication);
            }
        } else if (servletPath.contains("/invalidate")) {
            List<String> validAddresses = resolveIpAddresses(validRemoteAddressesForValidateEndpoint);
            LOGGER.debug("Endpoint /invalidate called from {}, valid IPs are {}", remoteAddress, validAddresses);
            if (validAddresses.contains("*") || validAddresses.contains(remoteAddress)) {
                return makeAuthentication(authentication);
            }
        }

        // Reached both for an address that is not listed and for a path that names none of the
        // three endpoints.
        throw new AccessDeniedException("Access denied [" + authentication.getDetails().toString() + "]");
    }


    // Builds a fresh anonymous token with the same principal and the single authority
    // ROLE_VALID_IP, which the /v chain's hasRole("VALID_IP") check needs.
    private Authentication makeAuthentication(Authentication authentication) {
        return new AnonymousAuthenticationToken(
                Integer.toString(((AnonymousAuthenticationToken) authentication).getKeyHash()),
                authentication.getPrincipal(),
                Collections.singletonList(new SimpleGrantedAuthority(ROLE_VALID_IP)));
    }
}

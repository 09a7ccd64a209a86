/*
 * Builds anonymous authentication tokens whose single role depends on the endpoint requested and
 * on whether the caller's IP address is in the white list for that endpoint. The white lists are
 * read from configuration as comma-separated entries. Each entry may be an IP address, *, or a
 * host name resolved through DNS. The custom anonymous filter calls create once per request.
 */
package com.ellerel.token.authentication.white.list;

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
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.PropertySource;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

@Component
@Profile({"ip-whitelist-authentication"})
@PropertySource(value = "classpath:application.yml")
public class AnonymousAuthenticationTokenFactory {

    public static final String ROLE_VALID_IP = "ROLE_VALID_IP";
    public static final String ROLE_INVALID_IP = "ROLE_INVALID_IP";
    private static final Logger LOGGER = LoggerFactory.getLogger(AnonymousAuthenticationTokenFactory.class);
    private static final Pattern DOUBLE_QUOTES = Pattern.compile("\"");

    @Value("#{'${security.generate.ip-white-list}'.split(',')}")
    List<String> validRemoteAddressesForGenerateEndpoint;

    // This list serves both the /validate and the /invalidate endpoints.
    @Value("#{'${security.validate.ip-white-list}'.split(',')}")
    List<String> validRemoteAddressesForValidateEndpoint;

    // Starts from a ROLE_INVALID_IP token and upgrades it only when a branch matches. The branches
    // are tested in order. /v1/invalidate skips the second branch because it contains
    // "/invalidate", not "/validate". A path that matches none of the three keeps the invalid
    // role. servletPath must not be null.
    public AbstractAuthenticationToken create(String key, String principal, String remoteAddress, String servletPath) {
        AbstractAuthenticationToken token = createToken(key, principal, ROLE_INVALID_IP);

        if (servletPath.contains("/generate")) {
            // The list is resolved again on every call, so host names are looked up once per
            // request.
            List<String> validAddresses = resolveIpAddresses(validRemoteAddressesForGenerateEndpoint);
            LOGGER.debug("Endpoint /generate called from {}, valid IPs are {}", remoteAddress, validAddresses);
            // * admits any caller. Otherwise the remote address must equal a resolved entry
            // exactly as a string.
            if (validAddresses.contains("*") || validAddresses.contains(remoteAddress)) {
                token = createToken(key, principal, ROLE_VALID_IP);
            }
        } else if (servletPath.contains("/validate")) {
            List<String> validAddresses = resolveIpAddresses(validRemoteAddressesForValidateEndpoint);
            LOGGER.debug("Endpoint /validate called from {}, valid IPs are {}", remoteAddress, validAddresses);
            if (validAddresses.contains("*") || validAddresses.contains(remoteAddress)) {
                token = createToken(key, principal, ROLE_VALID_IP);
            }
        } else if (servletPath.contains("/invalidate")) {
            List<String> validAddresses = resolveIpAddresses(validRemoteAddressesForValidateEndpoint);
            LOGGER.debug("Endpoint /invalidate called from {}, valid IPs are {}", remoteAddress, validAddresses);
            if (validAddresses.contains("*") || validAddresses.contains(remoteAddress)) {
                token = createToken(key, principal, ROLE_VALID_IP);
            }
        }

        return token;
    }

    // Turns each configured entry into zero or more address strings. The per-entry lists are then
    // flattened into one mutable ArrayList.
    private static List<String> resolveIpAddresses(List<String> list) {
        InetAddressValidator inetAddressValidator = InetAddressValidator.getInstance();
        return list.stream()
            .map(ip -> {
                String cleanedIp = DOUBLE_QUOTES.matcher(ip).replaceAll("").trim();
                // Wildcards and literal IPv4 or IPv6 addresses are kept as they are, without a DNS
                // lookup.
                if ("*".equals(cleanedIp) || inetAddressValidator.isValid(cleanedIp)) {
                    return Collections.singletonList(cleanedIp);
                }
                try {
                    InetAddress[] address = InetAddress.getAllByName(cleanedIp);
                    // A name with several address records adds each of them to the result.
                    return Arrays.stream(address).map(InetAddress::getHostAddress).toList();
                } catch (UnknownHostException e) {
                    // ignore it
                }
                // A name that cannot be resolved adds nothing and is dropped without a log entry.
                return Collections.<String>emptyList();
            }).collect(ArrayList::new, List::addAll, List::addAll);
    }

    // AnonymousAuthenticationToken rejects an empty key or principal and an empty authority list,
    // so callers must supply non-empty values.
    private static AbstractAuthenticationToken createToken(String key, String principal, String role) {
        return new AnonymousAuthenticationToken(
            key,
            principal,
            Collections.singletonList(new SimpleGrantedAuthority(role)));
    }

}

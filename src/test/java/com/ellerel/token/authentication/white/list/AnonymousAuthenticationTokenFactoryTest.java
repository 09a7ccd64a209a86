/*
 * Unit tests, run without Spring, for how the anonymous token factory picks a role from the
 * caller's address and servlet path.
 */
package com.ellerel.token.authentication.white.list;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static com.ellerel.token.authentication.white.list.AnonymousAuthenticationTokenFactory.ROLE_INVALID_IP;
import static com.ellerel.token.authentication.white.list.AnonymousAuthenticationTokenFactory.ROLE_VALID_IP;
import static org.junit.jupiter.api.Assertions.assertEquals;

class AnonymousAuthenticationTokenFactoryTest {

    /**
     * A factory whose lists are split as the property values are.
     */
    private static AnonymousAuthenticationTokenFactory factory(String generateList, String validateList) {
        AnonymousAuthenticationTokenFactory factory = new AnonymousAuthenticationTokenFactory();
        // split(",") keeps quotes and surrounding spaces, so the entries reach the factory raw, as
        // they would from the property values.
        factory.validRemoteAddressesForGenerateEndpoint = Arrays.asList(generateList.split(","));
        factory.validRemoteAddressesForValidateEndpoint = Arrays.asList(validateList.split(","));
        return factory;
    }

    private static String role(AnonymousAuthenticationTokenFactory factory, String remoteAddress, String servletPath) {
        // The role is read from the first authority of the created token.
        return factory.create("key", "anonymousUser", remoteAddress, servletPath).getAuthorities().iterator().next().getAuthority();
    }

    @Test
    void eachPathUsesItsOwnList() {
        // Generate uses the generate list, while validate and invalidate share the validate list.
        AnonymousAuthenticationTokenFactory factory = factory("127.0.0.2", "127.0.0.3");
        assertEquals(ROLE_VALID_IP, role(factory, "127.0.0.2", "/v1/generate"));
        assertEquals(ROLE_INVALID_IP, role(factory, "127.0.0.3", "/v1/generate"));
        assertEquals(ROLE_VALID_IP, role(factory, "127.0.0.3", "/v1/validate"));
        assertEquals(ROLE_INVALID_IP, role(factory, "127.0.0.2", "/v1/validate"));
        assertEquals(ROLE_VALID_IP, role(factory, "127.0.0.3", "/v3/invalidate"));
        assertEquals(ROLE_INVALID_IP, role(factory, "127.0.0.2", "/v3/invalidate"));
        // A path that is none of the three endpoints is refused, even for an address on the
        // validate list.
        assertEquals(ROLE_INVALID_IP, role(factory, "127.0.0.3", "/v1/other"));
    }

    @Test
    void entriesMayBeQuotedSpacedStarsOrHostNames() {
        AnonymousAuthenticationTokenFactory factory = factory("\"127.0.0.5\", 127.0.0.6", "localhost");
        assertEquals(ROLE_VALID_IP, role(factory, "127.0.0.5", "/v1/generate"));
        assertEquals(ROLE_VALID_IP, role(factory, "127.0.0.6", "/v1/generate"));
        // localhost on the list is expected to match 127.0.0.1.
        assertEquals(ROLE_VALID_IP, role(factory, "127.0.0.1", "/v1/validate"));
        // A * entry accepts any address, such as 127.0.0.9.
        assertEquals(ROLE_VALID_IP, role(factory("*", "127.0.0.3"), "127.0.0.9", "/v1/generate"));
    }
}

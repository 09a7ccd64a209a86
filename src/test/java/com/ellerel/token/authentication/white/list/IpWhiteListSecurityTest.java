package com.ellerel.token.authentication.white.list;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import static com.ellerel.token.TokenCalls.V1_REQUEST;
import static com.ellerel.token.TokenCalls.generate;
import static com.ellerel.token.TokenCalls.invalidate;
import static com.ellerel.token.TokenCalls.validate;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest(properties = {"security.generate.ip-white-list=127.0.0.2", "security.validate.ip-white-list=127.0.0.3"})
@ActiveProfiles("ip-whitelist-authentication")
@AutoConfigureMockMvc
class IpWhiteListSecurityTest {

    @Autowired
    MockMvc mvc;

    /**
     * A call from the given address, with the servlet path that Tomcat gives under the "/" mapping.
     */
    private static RequestPostProcessor from(String address) {
        return request -> {
            request.setRemoteAddr(address);
            // MockMvc leaves the servlet path empty by default, while the factory picks its list
            // by servlet path, so the path is set to the URI, such as /v1/generate.
            request.setServletPath(request.getRequestURI());
            return request;
        };
    }

    @Test
    void eachEndpointServesOnlyItsListedAddresses() throws Exception {
        // The validate address is refused on generate.
        mvc.perform(generate(1, V1_REQUEST).with(from("127.0.0.3"))).andExpect(status().isForbidden());
        String token = mvc.perform(generate(1, V1_REQUEST).with(from("127.0.0.2")))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();

        mvc.perform(validate(1, token).with(from("127.0.0.2"))).andExpect(status().isForbidden());
        // invalidate shares the validate list, so the generate address is refused there too.
        mvc.perform(invalidate(3, token).with(from("127.0.0.2"))).andExpect(status().isForbidden());
        mvc.perform(validate(1, token).with(from("127.0.0.3"))).andExpect(status().isOk());
        // Invalidation still answers 204 although the validate call above has already consumed
        // this one-time token.
        mvc.perform(invalidate(3, token).with(from("127.0.0.3"))).andExpect(status().isNoContent());
    }
}

/*
 * Runs with both basic-authentication profiles and the service account service/pass configured,
 * and checks that generate and validate each require that account over HTTP Basic.
 */
package com.ellerel.token.authentication.basic;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

import static com.ellerel.token.TokenCalls.V1_REQUEST;
import static com.ellerel.token.TokenCalls.generate;
import static com.ellerel.token.TokenCalls.validate;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest(properties = {"security.service.name=service", "security.service.password=pass"})
@ActiveProfiles({"basic-authentication-for-generation", "basic-authentication-for-validation"})
@AutoConfigureMockMvc
class BasicAuthenticationSecurityTest {

    @Autowired
    MockMvc mvc;

    @Test
    void generationNeedsTheServiceAccount() throws Exception {
        // Without credentials, the request is challenged with 401.
        mvc.perform(generate(1, V1_REQUEST)).andExpect(status().isUnauthorized());
        mvc.perform(generate(1, V1_REQUEST).with(httpBasic("service", "pass"))).andExpect(status().isOk());
    }

    @Test
    void validationNeedsTheServiceAccount() throws Exception {
        // The token is generated with the account, because generation is protected too.
        String token = mvc.perform(generate(1, V1_REQUEST).with(httpBasic("service", "pass")))
            .andReturn().getResponse().getContentAsString();
        // The same token still validates after the unauthenticated attempt, so a rejected call
        // does not consume the one-time token.
        mvc.perform(validate(1, token)).andExpect(status().isUnauthorized());
        mvc.perform(validate(1, token).with(httpBasic("service", "pass"))).andExpect(status().isOk());
    }
}

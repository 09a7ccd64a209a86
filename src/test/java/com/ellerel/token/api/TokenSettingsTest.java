/*
 * Runs the endpoints with one-time tokens switched off and a two-second idle timeout, checking
 * that reads keep a token and that idleness expires it.
 */
package com.ellerel.token.api;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static com.ellerel.token.TokenCalls.V1_REQUEST;
import static com.ellerel.token.TokenCalls.generateToken;
import static com.ellerel.token.TokenCalls.validate;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest(properties = {"com.ellerel.token.one-time-token=false", "com.ellerel.token.cache.time-to-idle-seconds=2"})
@AutoConfigureMockMvc
class TokenSettingsTest {

    @Autowired
    MockMvc mvc;

    @Test
    void tokenValidatesAgainWhenNotOneTime() throws Exception {
        String token = generateToken(mvc, 1, V1_REQUEST);
        mvc.perform(validate(1, token)).andExpect(status().isOk());
        // The second read still succeeds because one-time tokens are off.
        mvc.perform(validate(1, token)).andExpect(status().isOk());
    }

    @Test
    void tokenUnusedForTheIdleTimeExpires() throws Exception {
        String token = generateToken(mvc, 1, V1_REQUEST);
        // Three seconds without use exceed the two-second idle time by a one-second margin, so the
        // token is gone.
        Thread.sleep(3000);
        mvc.perform(validate(1, token)).andExpect(status().isNotFound());
    }
}

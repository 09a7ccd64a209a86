/*
 * End-to-end tests of generate, validate and invalidate through MockMvc, run in a full Spring
 * context with default settings, where tokens are one-time. Each version posts its own kind of
 * request and expects the same JSON back on its first validation. Invalid bodies are expected to
 * return the validator's message as a 400 response.
 */
package com.ellerel.token.api;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static com.ellerel.token.TokenCalls.STUDY;
import static com.ellerel.token.TokenCalls.V1_REQUEST;
import static com.ellerel.token.TokenCalls.generate;
import static com.ellerel.token.TokenCalls.generateToken;
import static com.ellerel.token.TokenCalls.invalidate;
import static com.ellerel.token.TokenCalls.json;
import static com.ellerel.token.TokenCalls.validate;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The allowed storage parameter names a and b make the v2 request below, which uses parameter b,
 * valid.
 */
@SpringBootTest(properties = "validate.storage-configurations.parameter-list=a, b")
@AutoConfigureMockMvc
class TokenJobsTest {

    /**
     * Indexed by version minus one: entry 0 is the v1 request and entry 3 is the v4 request with
     * plugin configurations.
     */
    private static final String[] REQUESTS = {
        V1_REQUEST,
        json("{'items':[" + STUDY + "],'user':{'id':'u1','name':'Ann'},"
            + "'storageConfiguration':[{'storage':'S1','parameters':[{'name':'b','value':'x'}]}]}"),
        json("{'items':[" + STUDY + "],'segmentation':{'segments':[{'instance':'i1','storage':'S1'}]}}"),
        json("{'items':[" + STUDY + "],'permissions':['REPORT_VIEW'],"
            + "'pluginConfigurations':[{'pluginName':'p','parameters':[{'name':'n','value':'v'}]}]}")
    };

    private static final String LIVESHARE_GUEST_REQUEST = json("{'items':[" + STUDY + "],'permissions':['LIVESHARE_GUEST']}");

    @Autowired
    MockMvc mvc;

    @Test
    void eachVersionAnswersItsOwnRequestOnce() throws Exception {
        for (int version = 1; version <= 4; version++) {
            String token = generateToken(mvc, version, REQUESTS[version - 1]);
            // Strict JSON comparison: the validated body must match the posted request field for
            // field, with no extra fields.
            mvc.perform(validate(version, token))
                .andExpect(status().isOk())
                .andExpect(content().json(REQUESTS[version - 1], true));
            // A second read of the same token finds nothing, because the first read consumed it.
            mvc.perform(validate(version, token))
                .andExpect(status().isNotFound())
                .andExpect(content().string("Token not found or expired"));
        }
    }

    @Test
    void liveShareGuestTokenStaysValid() throws Exception {
        // A v3 request holding only LIVESHARE_GUEST is kept after a read, so both validations
        // succeed.
        String token = generateToken(mvc, 3, LIVESHARE_GUEST_REQUEST);
        mvc.perform(validate(3, token)).andExpect(status().isOk());
        mvc.perform(validate(3, token)).andExpect(status().isOk());
    }

    @Test
    void tokenOfAnotherVersionIsAVersionMismatch() throws Exception {
        String token = generateToken(mvc, 1, V1_REQUEST);
        // A v1 token read through the v2 path is refused with its own message, not with "not
        // found".
        mvc.perform(validate(2, token))
            .andExpect(status().isNotFound())
            .andExpect(content().string("Version mismatch"));
    }

    @Test
    void invalidatedTokenNoLongerValidates() throws Exception {
        // The guest token would otherwise survive reads, so the 404 after invalidation comes from
        // the invalidate call itself.
        for (int version = 3; version <= 4; version++) {
            String token = generateToken(mvc, version, LIVESHARE_GUEST_REQUEST);
            mvc.perform(invalidate(version, token)).andExpect(status().isNoContent());
            mvc.perform(validate(version, token)).andExpect(status().isNotFound());
        }
    }

    @Test
    void invalidRequestAnswersTheValidatorsMessage() throws Exception {
        // An empty body fails the v1 item check.
        mvc.perform(generate(1, "{}"))
            .andExpect(status().isBadRequest())
            .andExpect(content().string("Missing items"));
        // A v4 request still runs the v1 studies checks, so a dashed date is rejected.
        mvc.perform(generate(4, json("{'items':[{'studies':{'patient':'p','storage':'S1','studyDate':'2024-01-31'}}]}")))
            .andExpect(status().isBadRequest())
            .andExpect(content().string("Incorrect date, date format should be 'YYYYMMDD'"));
    }

    @Test
    void managementRefusesEveryAttemptWithoutConfiguredCredentials() throws Exception {
        // No credentials give 401; credentials that match no configured user give 403.
        mvc.perform(get("/manage/health")).andExpect(status().isUnauthorized());
        mvc.perform(get("/manage/health").with(httpBasic("N/A", "N/A"))).andExpect(status().isForbidden());
    }
}

/*
 * Checks that the management endpoints under /manage answer only the configured admin user, and
 * that token calls are recorded as audit events.
 */
package com.ellerel.token.authentication.manager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static com.ellerel.token.TokenCalls.V1_REQUEST;
import static com.ellerel.token.TokenCalls.generateToken;
import static com.ellerel.token.TokenCalls.validate;
import static org.hamcrest.Matchers.hasItems;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest(properties = {"security.user.name=admin", "security.user.password=secret"})
@AutoConfigureMockMvc
class ManagementSecurityTest {

    @Autowired
    MockMvc mvc;

    @Test
    void managementAnswersOnlyToTheConfiguredUser() throws Exception {
        mvc.perform(get("/manage/health")).andExpect(status().isUnauthorized());
        // A known name with the wrong password gives 403, not 401.
        mvc.perform(get("/manage/health").with(httpBasic("admin", "wrong"))).andExpect(status().isForbidden());
        mvc.perform(get("/manage/health").with(httpBasic("admin", "secret"))).andExpect(status().isOk());
    }

    @Test
    void auditEventsRecordTheTokenCalls() throws Exception {
        String token = generateToken(mvc, 1, V1_REQUEST);
        // These results are not asserted: with one-time tokens the first read succeeds and the
        // second fails, so the audit log should hold both a success event and a failure event.
        mvc.perform(validate(1, token));
        mvc.perform(validate(1, token));

        // hasItems requires each type to appear at least once, in any order, and allows other
        // events as well.
        mvc.perform(get("/manage/auditevents").with(httpBasic("admin", "secret")))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.events[*].type",
                hasItems("TOKEN-GENERATION", "TOKEN-VALIDATION-SUCCESS", "TOKEN-VALIDATION-FAILURE")));
    }
}

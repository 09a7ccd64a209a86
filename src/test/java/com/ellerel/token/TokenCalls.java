/*
 * Shared request builders and JSON fixtures for the token endpoint tests; each builder maps a
 * version number onto the versioned path.
 */
package com.ellerel.token;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The token endpoints as the tests call them; JSON is written with single quotes.
 */
public final class TokenCalls {

    /**
     * This stays in single quotes so it can be spliced into other single-quoted JSON before json()
     * converts the whole string.
     */
    public static final String STUDY = "{'studies':{'study':'1.2.3','storage':'S1'}}";

    /**
     * This is already converted to double quotes and is sent as a body directly.
     */
    public static final String V1_REQUEST = json("{'items':[" + STUDY + "],'permissions':['SEARCH']}");

    private TokenCalls() {
    }

    /**
     * Every single quote is replaced, so a value containing an apostrophe cannot be written this
     * way.
     */
    public static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /**
     * The version picks the path: 3 gives POST /v3/generate.
     */
    public static MockHttpServletRequestBuilder generate(int version, String body) {
        return post("/v" + version + "/generate").contentType(MediaType.APPLICATION_JSON).content(body);
    }

    public static MockHttpServletRequestBuilder validate(int version, String token) {
        return get("/v" + version + "/validate").param("token", token);
    }

    public static MockHttpServletRequestBuilder invalidate(int version, String token) {
        return delete("/v" + version + "/invalidate").param("token", token);
    }

    public static String generateToken(MockMvc mvc, int version, String body) throws Exception {
        // Fails unless the answer is 200, and returns the whole response body as the token.
        return mvc.perform(generate(version, body)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }
}

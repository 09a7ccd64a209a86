/*
 * Exercises the token endpoints under the redis Spring profile through one injected MockMvc.
 * Tokens come from the shared generateToken helper and are then validated or invalidated in
 * sequence. The tests check two things: single-use versus guest-permission lifetimes, and that
 * concurrent validations accept a token only once.
 */
package com.ellerel.token.service;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

import static com.ellerel.token.TokenCalls.STUDY;
import static com.ellerel.token.TokenCalls.V1_REQUEST;
import static com.ellerel.token.TokenCalls.generateToken;
import static com.ellerel.token.TokenCalls.invalidate;
import static com.ellerel.token.TokenCalls.json;
import static com.ellerel.token.TokenCalls.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Needs a Redis server at 127.0.0.1:6379 (see README).
 */
@SpringBootTest
@ActiveProfiles("redis")
@AutoConfigureMockMvc
class RedisProfileTest {

    @Autowired
    MockMvc mvc;

    @Test
    void redisKeepsTokensUnderTheSameRules() throws Exception {
        String token = generateToken(mvc, 1, V1_REQUEST);
        mvc.perform(validate(1, token)).andExpect(status().isOk()).andExpect(content().json(V1_REQUEST, true));
        // A second validation returns 404, so an ordinary token is consumed by its first
        // successful validation.
        mvc.perform(validate(1, token)).andExpect(status().isNotFound());

        String guest = generateToken(mvc, 4, json("{'items':[" + STUDY + "],'permissions':['LIVESHARE_GUEST']}"));
        mvc.perform(validate(4, guest)).andExpect(status().isOk());
        // A token carrying LIVESHARE_GUEST keeps validating with 200 until it is explicitly
        // invalidated.
        mvc.perform(validate(4, guest)).andExpect(status().isOk());
        mvc.perform(invalidate(4, guest)).andExpect(status().isNoContent());
        mvc.perform(validate(4, guest)).andExpect(status().isNotFound());
    }

    @Test
    void concurrentValidationsAcceptATokenOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            for (int i = 0; i < 20; i++) {
                String token = generateToken(mvc, 1, V1_REQUEST);
                int accepted = 0;
                // Four identical validation calls run on four threads at once, and invokeAll waits
                // for all of them before results are read.
                for (var validation : pool.invokeAll(Collections.<Callable<Integer>>nCopies(4,
                        () -> mvc.perform(validate(1, token)).andReturn().getResponse().getStatus()))) {
                    accepted += validation.get() == 200 ? 1 : 0;
                }
                // Exactly one of the four concurrent requests may get 200, and repeating 20 rounds
                // with fresh tokens gives a race more chances to show.
                assertEquals(1, accepted);
            }
        } finally {
            // Shutting down in finally releases the pool threads even when an assertion fails.
            pool.shutdown();
        }
    }
}

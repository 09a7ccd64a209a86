/*
 * Runs the same cache checks against both CacheService implementations, built by hand without
 * Spring. EhCacheService runs over an EhCache manager with a 60-second idle time.
 * RedisCacheService runs over an in-memory ConcurrentMapCacheManager holding a cache named tokens,
 * so no Redis server is needed. Each parameterized test receives both services, with oneTimeToken
 * already set, and checks which reads consume a token and that concurrent readers get a one-time
 * token only once.
 */
package com.ellerel.token.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellerel.token.cache.CacheProperties;
import com.ellerel.token.cache.EhCacheConfiguration;
import com.ellerel.token.model.BaseRequest;

import java.util.Collections;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;

import static com.ellerel.token.TokenCalls.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CacheServicesTest {

    private static final String GUEST = "{'permissions':['LIVESHARE_GUEST']}";

    private static Stream<CacheService> services(boolean oneTimeToken) {
        CacheProperties properties = new CacheProperties();
        properties.setTimeToIdleSeconds(60L);
        EhCacheService ehCacheService = new EhCacheService(new EhCacheConfiguration().cacheManager(properties));
        // oneTimeToken is assigned directly because no Spring property binding runs here.
        ehCacheService.oneTimeToken = oneTimeToken;
        RedisCacheService redisCacheService = new RedisCacheService(new ConcurrentMapCacheManager("tokens"));
        redisCacheService.oneTimeToken = oneTimeToken;
        return Stream.of(ehCacheService, redisCacheService);
    }

    static Stream<CacheService> oneTimeServices() {
        return services(true);
    }

    static Stream<CacheService> reusableServices() {
        return services(false);
    }

    private static boolean keptAfterRead(CacheService service, String singleQuoted, Class<? extends BaseRequest> type) throws Exception {
        BaseRequest request = new ObjectMapper().readValue(json(singleQuoted), type);
        service.addToCache("token", request);
        // assertSame expects the cache to hand back the very instance stored, not a copy.
        assertSame(request, service.getFromCache("token"));
        // The second read tells whether the first read removed the entry.
        boolean kept = service.getFromCache("token") != null;
        // Removing the entry afterwards clears the shared key, so the next call with the same key
        // starts empty.
        service.removeFromCache("token");
        return kept;
    }

    @ParameterizedTest
    @MethodSource("oneTimeServices")
    void readConsumesTheTokenUnlessAVersion3OrLaterGuest(CacheService service) throws Exception {
        // A v3 guest token is kept, while a v2 guest token, a v4 token with SEARCH and a v4 token
        // without permissions are each consumed by the first read.
        assertFalse(keptAfterRead(service, GUEST, com.ellerel.token.model.v2.Request.class));
        assertTrue(keptAfterRead(service, GUEST, com.ellerel.token.model.v3.Request.class));
        assertFalse(keptAfterRead(service, "{'permissions':['SEARCH']}", com.ellerel.token.model.v4.Request.class));
        assertFalse(keptAfterRead(service, "{}", com.ellerel.token.model.v4.Request.class));
    }

    @ParameterizedTest
    @MethodSource("oneTimeServices")
    void concurrentReadsGetAOneTimeTokenOnce(CacheService service) throws Exception {
        int readers = 8;
        ExecutorService pool = Executors.newFixedThreadPool(readers);
        try {
            // Each of the 2000 rounds uses a fresh key, so rounds cannot see each other's entries.
            for (int i = 0; i < 2000; i++) {
                String key = "token" + i;
                service.addToCache(key, new com.ellerel.token.model.v1.Request());
                // The barrier releases all eight readers at once, so their reads of the same key
                // overlap as far as possible.
                CyclicBarrier start = new CyclicBarrier(readers);
                int served = 0;
                for (var read : pool.invokeAll(Collections.nCopies(readers, () -> {
                    start.await();
                    return service.getFromCache(key);
                }))) {
                    // get() waits for the reader and rethrows its failure; a non-null result means
                    // that reader was served the token.
                    served += read.get() != null ? 1 : 0;
                }
                // Exactly one reader may get the token; the key is passed as the failure message
                // so a failure names the round.
                assertEquals(1, served, key);
            }
        } finally {
            pool.shutdown();
        }
    }

    @ParameterizedTest
    @MethodSource("reusableServices")
    void readKeepsEveryTokenWhenNotOneTime(CacheService service) throws Exception {
        // With one-time tokens off, even a v1 request without permissions stays in the cache after
        // a read.
        assertTrue(keptAfterRead(service, "{}", com.ellerel.token.model.v1.Request.class));
    }
}

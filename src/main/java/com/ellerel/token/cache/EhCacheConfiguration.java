package com.ellerel.token.cache;

import com.ellerel.token.Constants;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * EhCache configuration, active when the redis profile is not set.
 *
 * With application profile = redis, {@link RedisSessionConfiguration} is used instead.
 *
 */
@Configuration
@Profile("!redis")
public class EhCacheConfiguration {

  /**
   * Creates the EhCache {@link CacheManager} bean with the "tokens" cache.
   *
   * @param cacheProperties {@link CacheProperties} bean with the cache settings
   */
  @Bean
  public CacheManager cacheManager(CacheProperties cacheProperties) {

    // The "tokens" cache holds at most 1,000,000 entries on heap. An entry expires after
    // timeToIdleSeconds without access, and each read restarts that period.
    CacheManager cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
        .withCache(Constants.TOKENS_CACHE,
            CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class,
                Object.class,
                ResourcePoolsBuilder.heap(1000000))
            .withExpiry(ExpiryPolicyBuilder.timeToIdleExpiration(Duration.of(cacheProperties.getTimeToIdleSeconds(),
                ChronoUnit.SECONDS))))
        .build();

    // Caches declared on the builder cannot be used until the manager is initialised.
    // EhCacheService looks up "tokens" on every call, so it must exist by then.
    cacheManager.init();

    return cacheManager;
  }

}

/*
 * Implements the token cache over Spring's Cache abstraction, looking up the tokens cache by name
 * from the CacheManager active under the redis profile. If that cache is absent, writes and
 * removals are skipped without error and reads return null. With one-time tokens on, getFromCache
 * evicts the entry after reading it.
 */
package com.ellerel.token.service;

import com.ellerel.token.Constants;
import com.ellerel.token.RequestValidatorV1;
import com.ellerel.token.model.BaseRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("redis")
public class RedisCacheService implements CacheService {

  /**
   * Bound from com.ellerel.token.one-time-token with no default, so startup fails if the property
   * is unset.
   */
  @Value("${com.ellerel.token.one-time-token}")
  boolean oneTimeToken;

  private final CacheManager cacheManager;

  public RedisCacheService(CacheManager cacheManager) {
    this.cacheManager = cacheManager;
  }

  @Override
  public void addToCache(String key, Object value) {
    Cache cache = this.cacheManager.getCache(Constants.TOKENS_CACHE);
    if (cache != null) {
      cache.put(key, value);
    }
  }

  @Override
  public Object getFromCache(String key) {
    Object ret = null;
    Cache cache = this.cacheManager.getCache(Constants.TOKENS_CACHE);
    if (cache == null) {
      return ret;
    }
    // A null wrapper means no entry for the key; a wrapper holding null is also returned as null.
    Cache.ValueWrapper valueWrapper = cache.get(key);
    if (valueWrapper != null) {
      ret = valueWrapper.get();
      // Same rule as EhCacheService: the entry is evicted after this read unless it is a version
      // 3+ request with LIVESHARE_GUEST, and only the read whose eviction removes the entry gets
      // the value.
      if (ret != null && oneTimeToken) {
        BaseRequest request = (BaseRequest) ret;
        if (request.getVersion() < 3
            || request.getPermissions() == null || !request.getPermissions().contains(RequestValidatorV1.LIVESHARE_GUEST_ROLE)) {
          if (!cache.evictIfPresent(key)) {
            ret = null;
          }
        }
      }
    }
    return ret;
  }

  @Override
  public void removeFromCache(String key) {
    Cache cache = this.cacheManager.getCache(Constants.TOKENS_CACHE);
    if (cache != null) {
      // The boolean result is ignored, so removing a key that is not present does nothing.
      cache.evictIfPresent(key);
    }

  }

}

package com.ellerel.token.service;

import com.ellerel.token.Constants;
import com.ellerel.token.RequestValidatorV1;
import com.ellerel.token.model.BaseRequest;

import java.util.Objects;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("!redis")
public class EhCacheService implements CacheService {

  @Value("${com.ellerel.token.one-time-token}")
  boolean oneTimeToken;

  private final CacheManager cacheManager;

  public EhCacheService(CacheManager cacheManager) {
    this.cacheManager = cacheManager;
  }

  @Override
  public void addToCache(String key, Object value) {
    Cache<String, Object> cache = this.cacheManager.getCache(Constants.TOKENS_CACHE,
        String.class,
        Object.class);
    // Fails with NullPointerException when no "tokens" cache exists, whereas RedisCacheService
    // silently skips the operation.
    validateCacheExists(cache);
    cache.put(key, value);
  }

  @Override
  public Object getFromCache(String key) {
    Cache<String, Object> cache = this.cacheManager.getCache(Constants.TOKENS_CACHE,
        String.class,
        Object.class);
    validateCacheExists(cache);
    Object ret =  cache.get(key);
    // With one-time tokens enabled, a read consumes the entry. A version 3+ request holding
    // LIVESHARE_GUEST is kept for reuse until idle expiry. Only the read whose remove takes the
    // entry receives the value; a concurrent read of the same token gets null.
    if(ret != null && oneTimeToken){
      // Every cached value is expected to be a BaseRequest. Anything else throws
      // ClassCastException here.
      BaseRequest request = (BaseRequest)ret;
      if(request.getVersion() < 3 || request.getPermissions() == null || !request.getPermissions().contains(RequestValidatorV1.LIVESHARE_GUEST_ROLE)) {
        if (!cache.remove(key, ret)) {
          ret = null;
        }
      }
    }
    return ret;

  }

  @Override
  public void removeFromCache(String key) {
    Cache<String, Object> cache = this.cacheManager.getCache(Constants.TOKENS_CACHE,
        String.class,
        Object.class);
    validateCacheExists(cache);
    cache.remove(key);
  }

  private static void validateCacheExists(Cache<String, Object> cache) {
    Objects.requireNonNull(cache, "Missing cache 'tokens'");
  }

}

/*
 * Key-value token store, backed by EhCache or Redis depending on profile.
 */
package com.ellerel.token.service;

public interface CacheService {

  void addToCache(String key, Object value);

  Object getFromCache(String key);

  void removeFromCache(String key);
}

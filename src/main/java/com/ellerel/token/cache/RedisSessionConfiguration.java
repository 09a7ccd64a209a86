package com.ellerel.token.cache;

import com.ellerel.token.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.codec.Kryo5Codec;
import org.redisson.config.Config;
import org.redisson.spring.cache.CacheConfig;
import org.redisson.spring.cache.RedissonSpringCacheManager;
import org.redisson.spring.starter.RedissonAutoConfiguration;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Redis (Redisson) cache configuration, active with application profile = redis.
 *
 */
@Configuration
@Profile("redis")
public class RedisSessionConfiguration extends RedissonAutoConfiguration {

  /**
   * Both file names are relative, so they resolve against the process working directory, where
   * copyResourcesIfNeed places the classpath defaults.
   */
  public static final String REDIS_CONFIG_YAML = "redis-config.yaml";

  public static final String REDIS_CACHE_CONFIG = "redis-cache-config.yaml";

  private final CacheProperties cacheProperties;

  /**
   * @param cacheProperties {@link CacheProperties} bean with the cache settings
   */
  public RedisSessionConfiguration(CacheProperties cacheProperties) {
    this.cacheProperties = cacheProperties;
  }

  /**
   * Creates the Redisson {@link CacheManager} bean.
   *
   * @return  {@link RedissonSpringCacheManager} bean with configurations from the REDIS_CACHE_CONFIG file
   * @param redissonClient client used by the cache manager
   */
  @Bean("cacheManager")
  public CacheManager cacheManager(RedissonClient redissonClient) throws IOException {
    // An existing file in the working directory is never overwritten, so an edited copy there
    // takes precedence over the bundled YAML.
    copyResourcesIfNeed(REDIS_CACHE_CONFIG);
    Map<String, ? extends CacheConfig> config  = CacheConfig.fromYAML(new File(REDIS_CACHE_CONFIG));
    // The YAML must define a "tokens" entry, otherwise get returns null and this line throws. Idle
    // time is converted to milliseconds, e.g. 300 seconds becomes 300000.
    config.get(Constants.TOKENS_CACHE).setMaxIdleTime(TimeUnit.SECONDS.toMillis(cacheProperties.getTimeToIdleSeconds()));
    return new RedissonSpringCacheManager(redissonClient, config);
  }

  /**
   * shutdown runs when the context closes, releasing the client's Redis connections.
   */
  @Bean(destroyMethod = "shutdown")
  public RedissonClient redisson() throws IOException {
    copyResourcesIfNeed(REDIS_CONFIG_YAML);
    Config config = Config.fromYAML(new File(REDIS_CONFIG_YAML));
    // This replaces any codec set in the YAML, so cached values are always written with Kryo 5.
    config.setCodec(new Kryo5Codec());
    return Redisson.create(config);
  }

  /**
   * Copies the classpath resource to the working directory if the file does not exist there yet.
   */
  private static void copyResourcesIfNeed(String srcFileName) throws IOException {
    File trgFile = new File(srcFileName);
    if (!trgFile.exists()) {
      // getResource returns null when the file is not on the classpath either, and openStream then
      // throws NullPointerException.
      try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResource(srcFileName).openStream();
           OutputStream outputStream = new FileOutputStream(trgFile);
      ) {
        IOUtils.copy(inputStream, outputStream);
      }
    }
  }
}

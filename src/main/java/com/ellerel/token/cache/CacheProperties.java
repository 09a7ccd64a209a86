package com.ellerel.token.cache;

import jakarta.validation.constraints.NotNull;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@ConfigurationProperties(prefix = "com.ellerel.token.cache")
public class CacheProperties {

  /**
   * Seconds a cache item may stay idle before it expires.
   */
  @NotNull
  private Long timeToIdleSeconds;

  /**
   * Rate in milliseconds at which cache cleanup is checked.
   */
  @NotNull
  private Long cleanRateMilliseconds;

  public CacheProperties() {
  }

  public Long getTimeToIdleSeconds() {
    return this.timeToIdleSeconds;
  }

  public void setTimeToIdleSeconds(Long timeToIdleSeconds) {
    this.timeToIdleSeconds = timeToIdleSeconds;
  }

  public Long getCleanRateMilliseconds() {
    return this.cleanRateMilliseconds;
  }

  public void setCleanRateMilliseconds(Long cleanRateMilliseconds) {
    this.cleanRateMilliseconds = cleanRateMilliseconds;
  }

}

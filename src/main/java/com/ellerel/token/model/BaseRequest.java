/*
 * Abstract base for requests: each subclass passes its fixed version number to the constructor and
 * supplies its permission list, while JsonIgnore keeps version out of JSON.
 */
package com.ellerel.token.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

public abstract class BaseRequest implements Serializable {

  @JsonIgnore
  private final int version;

  public abstract List<String> getPermissions();

  protected BaseRequest(int version) {
    this.version = version;
  }

  public int getVersion() {
    return this.version;
  }
}

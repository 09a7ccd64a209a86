/*
 * Version 2 request model that Jackson fills from JSON. It inherits the v1 fields and adds an
 * optional user and a list of per-storage parameter sets. The public constructor fixes version 2,
 * while the protected one lets the v3 subclass pass its own number up the chain. Fields left null
 * are omitted when the request is written back out.
 */
package com.ellerel.token.model.v2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ellerel.token.model.Parameter;

import java.util.List;

/**
 * Version 2 adds the user and the storage configurations to the v1 request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Request extends com.ellerel.token.model.v1.Request {

  User user;
  List<StorageConfiguration> storageConfiguration;

  public Request() {
    super(2);
  }

  protected Request(int version) {
    super(version);
  }

  public User getUser() {
    return user;
  }

  public List<StorageConfiguration> getStorageConfiguration() {
    return storageConfiguration;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class User {

    String id;
    String name;

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * Parameters for one storage; their names must be in validate.storage-configurations.parameter-list.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class StorageConfiguration {

    String storage;
    List<Parameter> parameters;

    public String getStorage() {
      return storage;
    }

    public List<Parameter> getParameters() {
      return parameters;
    }
  }
}

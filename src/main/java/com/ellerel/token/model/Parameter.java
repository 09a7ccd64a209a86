package com.ellerel.token.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A named value, used by storage and plugin configurations.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Parameter {

  String name;
  String value;

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}

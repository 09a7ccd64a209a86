package com.ellerel.token.model.v1;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ellerel.token.model.BaseRequest;

import java.util.List;

/**
 * Version 1 token request: the items to open, the permissions granted and the patient
 * restrictions.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Request extends BaseRequest {

  List<Item> items;
  List<String> permissions;
  Restrictions restrictions;

  public Request() {
    super(1);
  }

  protected Request(int version) {
    super(version);
  }

  public List<Item> getItems() {
    return items;
  }

  @Override
  public List<String> getPermissions() {
    return permissions;
  }

  public Restrictions getRestrictions() {
    return restrictions;
  }

  /**
   * Limits the token to the listed patient ids.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Restrictions {

    List<String> patient;

    public List<String> getPatient() {
      return patient;
    }
  }
}

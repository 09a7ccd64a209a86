/*
 * Version 3 request model, built on v2, that adds segmentation: a list of segments, each naming an
 * instance and a storage. The public constructor passes 3 up the constructor chain, and the
 * protected one lets a later version supply its own number.
 */
package com.ellerel.token.model.v3;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Version 3 adds segmentation to the v2 request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Request extends com.ellerel.token.model.v2.Request {

  Segmentation segmentation;

  public Request() {
    super(3);
  }

  protected Request(int version) {
    super(version);
  }

  public Segmentation getSegmentation() {
    return segmentation;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Segmentation {

    List<Segment> segments;

    public List<Segment> getSegments() {
      return segments;
    }
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Segment {

    String instance;
    String storage;

    public String getInstance() {
      return instance;
    }

    public String getStorage() {
      return storage;
    }
  }
}

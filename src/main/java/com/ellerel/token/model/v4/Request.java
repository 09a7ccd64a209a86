/*
 * Version 4 request that adds an optional list of plugin configurations to the version 3 request,
 * each pairing a plugin name with its parameter list.
 */
package com.ellerel.token.model.v4;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ellerel.token.model.Parameter;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Request extends com.ellerel.token.model.v3.Request {

  List<PluginConfiguration> pluginConfigurations;

  public Request() {
    super(4);
  }

  public Request(List<PluginConfiguration> pluginConfigurations) {
    super(4);
    this.pluginConfigurations = pluginConfigurations;
  }

  public List<PluginConfiguration> getPluginConfigurations() {
    return pluginConfigurations;
  }

  /**
   * No setters and no no-arg constructor, so values come only through the two-argument
   * constructor.
   */
  public static class PluginConfiguration {

    String pluginName;
    List<Parameter> parameters;

    public PluginConfiguration(String pluginName, List<Parameter> parameters) {
      this.pluginName = pluginName;
      this.parameters = parameters;
    }

    public String getPluginName() {
      return pluginName;
    }

    public List<Parameter> getParameters() {
      return parameters;
    }

  }
}

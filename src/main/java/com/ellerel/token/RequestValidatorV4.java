/*
 * Checks v4 token requests, whose list of plugin configurations is optional but must be non-empty
 * when present. Each entry needs a plugin name and a non-empty parameter list, and every parameter
 * in it needs a name and a value. Failures throw IllegalArgumentException with indexed messages
 * built from PLUGIN_CONFIGURATION, such as "Plugin configuration[0] parameters[2] parameter name
 * is empty".
 */
package com.ellerel.token;

import com.ellerel.token.model.Parameter;

import org.springframework.util.Assert;

public class RequestValidatorV4 {
    private static final String PLUGIN_CONFIGURATION = "Plugin configuration[";

    public void validate(com.ellerel.token.model.v4.Request request) {
        validatePluginConfigurationsIfPresent(request);
    }

    private static void validatePluginConfigurationsIfPresent(com.ellerel.token.model.v4.Request request) {
        if (request.getPluginConfigurations() != null) {
            Assert.isTrue(!request.getPluginConfigurations().isEmpty(), "PluginConfigurations is empty");
            for (int i = 0; i < request.getPluginConfigurations().size(); ++i) {
                com.ellerel.token.model.v4.Request.PluginConfiguration pluginConfiguration = request.getPluginConfigurations().get(i);
                Assert.hasLength(pluginConfiguration.getPluginName(), PLUGIN_CONFIGURATION + i + "] plugin name is empty");
                // The null test runs first so that a missing list fails with this message rather
                // than with a NullPointerException from isEmpty below.
                Assert.isTrue(pluginConfiguration.getParameters() != null, PLUGIN_CONFIGURATION + i + "] parameters are empty");
                Assert.isTrue(!pluginConfiguration.getParameters().isEmpty(), PLUGIN_CONFIGURATION + i + "] parameters are empty");
                for (int j = 0; j < pluginConfiguration.getParameters().size(); ++j) {
                    Parameter parameter = pluginConfiguration.getParameters().get(j);
                    Assert.hasLength(parameter.getName(), PLUGIN_CONFIGURATION + i + "] parameters[" + j + "] parameter name is empty");
                    Assert.hasLength(parameter.getValue(), PLUGIN_CONFIGURATION + i + "] parameters[" + j + "] parameter value is empty");
                }
            }
        }
    }
}

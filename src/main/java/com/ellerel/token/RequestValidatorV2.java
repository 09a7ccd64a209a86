/*
 * Checks v2 token requests: the optional user must have an id and a name, and the optional storage
 * configuration list must be non-empty. Every entry in that list must name a storage, and every
 * parameter must have a name from the configured allow-list and a value. Failures throw
 * IllegalArgumentException whose message carries the entry and parameter indexes, such as "Storage
 * configuration[1] parameter[0] name is not allowed".
 */
package com.ellerel.token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.Assert;

public class RequestValidatorV2 {

    /**
     * Parameter names accepted for storage configurations, matched exactly by equals.
     */
    final List<String> validParameters;

    public RequestValidatorV2(String validParameters) {
         // "N/A" means no names are allowed, so any storage parameter then fails the allow-list
         // check.
         if ("N/A".equals(validParameters)) {
             this.validParameters = new ArrayList<>();
         } else {
             // Spaces are stripped before splitting, so "a, b" yields ["a", "b"]; the argument
             // must not be null.
             this.validParameters = Arrays.asList(validParameters.replace(" ", "").split(","));
         }

    }

    public void validate(com.ellerel.token.model.v2.Request request) {
        validateUserIfPresent(request);
        validateDataAccessIfPresent(request);
    }

    private void validateUserIfPresent(com.ellerel.token.model.v2.Request request) {
        if (request.getUser() != null) {
            Assert.hasLength(request.getUser().getId(), "User id is empty");
            Assert.hasLength(request.getUser().getName(), "User name is empty");
        }
    }

    private void validateDataAccessIfPresent(com.ellerel.token.model.v2.Request request) {
        if (request.getStorageConfiguration() != null) {
            List<com.ellerel.token.model.v2.Request.StorageConfiguration> storageConfigurationList = request.getStorageConfiguration();
            // A present but empty list is rejected, while a null list skips the whole check.
            Assert.isTrue(!storageConfigurationList.isEmpty(), "Storage configuration is empty");
            for(int i = 0; i < storageConfigurationList.size(); ++i) {
                Assert.isTrue(storageConfigurationList.get(i) != null, "Storage configuration[" + i + "] is null");
                Assert.hasLength(storageConfigurationList.get(i).getStorage(), "Storage configuration[" + i + "] storage is empty");
                for(int j = 0; j < storageConfigurationList.get(i).getParameters().size(); ++j) {
                    Assert.hasLength(storageConfigurationList.get(i).getParameters().get(j).getName(), "Storage configuration[" + i + "] parameter[" + j + "] name is empty");
                    Assert.isTrue(validParameters.contains(storageConfigurationList.get(i).getParameters().get(j).getName()),
                            "Storage configuration[" + i + "] parameter[" + j + "] name is not allowed");
                    Assert.hasLength(storageConfigurationList.get(i).getParameters().get(j).getValue(), "Storage configuration[" + i + "] parameter[" + j + "] value is empty");
                }
            }
        }
    }
}

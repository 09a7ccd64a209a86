/*
 * Checks at startup that the security settings come in complete sets, and supplies the primary
 * audit event repository. Constructor injection fills the fields from properties that resolve to
 * null when absent, plus the Environment for active profiles. Spring then calls
 * afterPropertiesSet, which runs the basic-authentication check before the IP white-list check.
 * Each check is all-or-nothing: if any one of its two properties or its profile prefix is present,
 * all three must be. A failed Assert throws IllegalArgumentException, which stops the bean from
 * being created.
 */
package com.ellerel.token;

import com.ellerel.token.cache.CacheProperties;

import java.util.Arrays;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.audit.AuditEventRepository;
import org.springframework.boot.actuate.audit.InMemoryAuditEventRepository;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;

@Configuration
@EnableConfigurationProperties(CacheProperties.class)
public class AppConfiguration implements InitializingBean {

    /**
     * Null when security.service.name is not set, because of the #{null} default; the other
     * property fields behave the same way.
     */
    private final String basicAuthUsername;
    private final String basicAuthPassword;
    private final String validRemoteAddressesForGenerateEndpoint;
    private final String validRemoteAddressesForValidateEndpoint;
    /**
     * Read only for its active profiles; matching is by prefix, so any profile whose name starts
     * with the expected text counts.
     */
    private final Environment environment;

    public AppConfiguration(@Value("${security.service.name:#{null}}") String basicAuthUsername,
                            @Value("${security.service.password:#{null}}") String basicAuthPassword,
                            @Value("${security.generate.ip-white-list:#{null}}") String validRemoteAddressesForGenerateEndpoint,
                            @Value("${security.validate.ip-white-list:#{null}}") String validRemoteAddressesForValidateEndpoint,
                            Environment environment) {
        this.basicAuthUsername = basicAuthUsername;
        this.basicAuthPassword = basicAuthPassword;
        this.validRemoteAddressesForGenerateEndpoint = validRemoteAddressesForGenerateEndpoint;
        this.validRemoteAddressesForValidateEndpoint = validRemoteAddressesForValidateEndpoint;
        this.environment = environment;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs once after injection; the first failing assertion ends the check, so a later
        // misconfiguration is reported only after the earlier one is corrected.
        validateBasicAuthConfiguration();
        validateWhitelistConfiguration();
    }

    private void validateBasicAuthConfiguration() {
        // Example: with only security.service.name set and no profile beginning with
        // "basic-authentication", the condition holds, the name assertion passes and the password
        // assertion throws. With nothing set and no such profile, the whole block is skipped.
        if (this.basicAuthUsername != null || this.basicAuthPassword != null || Arrays.stream(this.environment.getActiveProfiles()).anyMatch(s -> s.startsWith("basic-authentication"))) {
            Assert.isTrue(this.basicAuthUsername != null,
                    "Property 'security.service.name' should not be empty");
            Assert.isTrue(this.basicAuthPassword != null,
                    "Property 'security.service.password' should not be empty");
            Assert.isTrue(Arrays.stream(this.environment.getActiveProfiles()).anyMatch(s -> s.startsWith("basic-authentication")),
                    "Profiles 'basic-authentication-for-...' should be activated when basic authentication is used.");
        }
    }

    public void validateWhitelistConfiguration() {
        // Same rule as for basic authentication: either white lists for both the generate and
        // validate endpoints plus an "ip-whitelist-authentication"-prefixed profile, or none of
        // the three.
        if (this.validRemoteAddressesForGenerateEndpoint != null || this.validRemoteAddressesForValidateEndpoint != null || Arrays.stream(this.environment.getActiveProfiles()).anyMatch(s -> s.startsWith("ip-whitelist-authentication"))) {
            Assert.isTrue(this.validRemoteAddressesForGenerateEndpoint != null,
                    "Property 'security.generate.ip-white-list' should not be empty");
            Assert.isTrue(this.validRemoteAddressesForValidateEndpoint != null,
                    "Property 'security.validate.ip-white-list' should not be empty");
            Assert.isTrue(Arrays.stream(this.environment.getActiveProfiles()).anyMatch(s -> s.startsWith("ip-whitelist-authentication")),
                    "Profile 'ip-whitelist-authentication' should be activated when ip white lists are used.");
        }
    }

    /**
     * Named and primary so that it stands beside the same bean of
     * {@link com.ellerel.token.Configuration}; the audit listener and /manage/auditevents use this
     * one.
     */
    @Bean("appAuditEventRepository")
    @Primary
    AuditEventRepository auditEventRepository() {
        // Events are kept in memory only, so they are lost when the application restarts.
        return new InMemoryAuditEventRepository();
    }
}

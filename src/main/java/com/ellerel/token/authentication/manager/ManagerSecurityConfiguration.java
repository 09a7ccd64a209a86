/*
 * Builds the filter chain for /manage paths. It has no profile condition, so it is active in every
 * profile. It reads HTTP Basic credentials, checks them with the manager authentication provider,
 * and requires the ENDPOINT_ADMIN role that the provider grants.
 */
package com.ellerel.token.authentication.manager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;

@Configuration
@EnableWebSecurity
public class ManagerSecurityConfiguration {

    @Bean
    @Order(2)
    public SecurityFilterChain adminFilterChain(HttpSecurity http, ManagerAuthenticationProvider managerAuthenticationProvider) throws Exception {

        // Any path starting with /manage, including /management/x, is claimed by this chain.
        http.securityMatcher(new RegexRequestMatcher("^/manage.*", null))
            .authorizeHttpRequests(authorizeRequests -> authorizeRequests
                .anyRequest().hasRole(ManagerAuthenticationProvider.ROLE_ADMIN)
            )
            .httpBasic(Customizer.withDefaults())
            .authenticationProvider(managerAuthenticationProvider);

        return http.build();
    }
}

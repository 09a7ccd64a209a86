/*
 * Defines two ordered security filter chains. Paths starting with /v are open only to whitelisted
 * remote addresses, checked through IpAuthenticationProvider, while the
 * ip-whitelist-authentication profile is active. Paths starting with /manage need an HTTP Basic
 * login as the configured manager, checked through ManagerAuthenticationProvider. Each chain
 * registers its own provider.
 */
package com.ellerel.token.authentication;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;

@Configuration
public class SecurityConfiguration {
    /**
     * Checked before the admin chain. The regex must match the whole path, so this chain covers
     * every path starting with "/v". It is set up only under the ip-whitelist-authentication
     * profile, so under the basic-authentication profiles alone their chains (3 and 4) run.
     */
    @Bean
    @Order(1)
    @Profile({"ip-whitelist-authentication"})
    public SecurityFilterChain userFilterChain(
            HttpSecurity http,
            IpAuthenticationProvider ipAuthenticationProvider
    ) throws Exception {
        // A null method makes the matcher accept every HTTP method. The custom filter is placed
        // after BasicAuthenticationFilter, and every request must end up holding ROLE_VALID_IP,
        // which IpAuthenticationProvider grants.
        http.securityMatcher(new RegexRequestMatcher("/v.*", null))
                .addFilterAfter(new CustomAnonymousAuthenticationFilter("IpAuthentication"), BasicAuthenticationFilter.class)
                .authorizeRequests(registry -> registry.anyRequest().hasRole("VALID_IP"))
                .csrf(CsrfConfigurer::disable)
                .authenticationProvider(ipAuthenticationProvider);
        return http.build();
    }


    @Bean
    @Order(2)
    public SecurityFilterChain adminFilterChain(
            HttpSecurity http,
            ManagerAuthenticationProvider managerAuthenticationProvider
    ) throws Exception {
        // Active under every profile. hasRole adds the ROLE_ prefix, so it matches the
        // ROLE_ENDPOINT_ADMIN authority that ManagerAuthenticationProvider grants when the
        // credentials match.
        http
                .securityMatcher(new RegexRequestMatcher("^/manage.*", null))
                .authorizeRequests().anyRequest().hasRole(ManagerAuthenticationProvider.ROLE_ADMIN)
                .and().httpBasic(Customizer.withDefaults())
                .authenticationProvider(managerAuthenticationProvider);
        return http.build();
    }

}

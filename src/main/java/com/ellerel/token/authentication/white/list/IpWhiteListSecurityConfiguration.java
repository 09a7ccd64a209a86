/*
 * Under the ip-whitelist-authentication profile, secures every path beginning with /v using a
 * chain whose only authentication step is the custom anonymous filter. Access therefore depends on
 * the caller's address and the endpoint rather than on credentials, and a request passes only when
 * the filter grants ROLE_VALID_IP.
 */
package com.ellerel.token.authentication.white.list;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;

@Configuration
@EnableWebSecurity
@Profile({"ip-whitelist-authentication"})
public class IpWhiteListSecurityConfiguration {

    @Bean
    @Order(1)
    public SecurityFilterChain userFilterChain(HttpSecurity http, AnonymousAuthenticationTokenFactory anonymousAuthenticationTokenFactory) throws Exception {

        // /v.* matches any path starting with /v, including /v1/generate and /v1/validate.
        http.securityMatcher(new RegexRequestMatcher("/v.*", null))

            .addFilterAfter(
                new CustomAnonymousAuthenticationFilter(anonymousAuthenticationTokenFactory),
                BasicAuthenticationFilter.class
            )

            .authorizeHttpRequests(authorizeRequests -> authorizeRequests
                    .anyRequest().hasRole("VALID_IP")
            )

            .csrf(AbstractHttpConfigurer::disable);

        return http.build();
    }

}

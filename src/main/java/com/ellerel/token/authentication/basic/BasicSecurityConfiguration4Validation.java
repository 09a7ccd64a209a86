/*
 * Under the basic-authentication-for-validation profile, adds a filter chain that requires HTTP
 * Basic credentials of the inherited service account for validation paths. It uses the same
 * account and role as the generation chain but a different path pattern.
 */
package com.ellerel.token.authentication.basic;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;

@Configuration
@EnableWebSecurity
@Profile({"basic-authentication-for-validation"})
public class BasicSecurityConfiguration4Validation extends AbstractBasicSecurityConfiguration {

    public BasicSecurityConfiguration4Validation(@Value("${security.service.name}") String name,
                                                 @Value("${security.service.password}") String password) {
        super(name, password);
    }

    @Bean
    @Order(4)
    public SecurityFilterChain validationUserFilterChain(HttpSecurity http) throws Exception {

        // The trailing .* lets /v1/validate/abc match as well. /v1/invalidate does not match,
        // because the literal /validate must begin with a slash.
        http.securityMatcher(new RegexRequestMatcher("/v.*/validate.*", null))
            .authorizeHttpRequests(authorizeRequests ->
                authorizeRequests.anyRequest().hasRole("SERVICE")
            )
            .httpBasic(Customizer.withDefaults())
            .csrf(AbstractHttpConfigurer::disable);

        return http.build();
    }

}

/*
 * Under the basic-authentication-for-generation profile, adds a filter chain that requires HTTP
 * Basic credentials of the inherited service account for generation requests. The chain claims
 * only the paths its pattern matches, and any other request is handled by another chain.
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
@Profile({"basic-authentication-for-generation"})
public class BasicSecurityConfiguration4Generation extends AbstractBasicSecurityConfiguration {

    public BasicSecurityConfiguration4Generation(@Value("${security.service.name}") String name,
                                                 @Value("${security.service.password}") String password) {
        super(name, password);
    }

    @Bean
    @Order(3)
    public SecurityFilterChain generationUserFilterChain(HttpSecurity http) throws Exception {

        // RegexRequestMatcher matches the whole path, so /v1/generate matches and /v1/generate/x
        // does not. The null method matches every HTTP method.
        http.securityMatcher(new RegexRequestMatcher("/v.*/generate", null))
            .authorizeHttpRequests(authorizeRequests ->
                authorizeRequests.anyRequest().hasRole("SERVICE")
            )
            .httpBasic(Customizer.withDefaults())
            .csrf(AbstractHttpConfigurer::disable);

        return http.build();
    }

}

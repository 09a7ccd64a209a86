/*
 * Registers one in-memory service account, whose name and password come from configuration, with
 * the single authority ROLE_SERVICE. It also declares the password encoder used to check that
 * account. Subclasses pass both property values up through the constructor and add a filter chain
 * for their own endpoints.
 */
package com.ellerel.token.authentication.basic;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
@EnableWebSecurity
abstract class AbstractBasicSecurityConfiguration {

    private final String name;
    private final String password;

    protected AbstractBasicSecurityConfiguration(@Value("${security.service.name}") String name,
                                                 @Value("${security.service.password}") String password) {
        this.name = name;
        this.password = password;
    }

    @Autowired
    public void configureGlobal(AuthenticationManagerBuilder auth) throws Exception {
        // The authority is stored with the ROLE_ prefix, so the subclasses' chains can test it as
        // hasRole("SERVICE").
        auth
            .inMemoryAuthentication()
            .withUser(name).password(password)
            .authorities("ROLE_SERVICE");
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // This encoder compares the submitted password with the stored one as plain text, so the
        // property must hold the password exactly as clients send it.
        return NoOpPasswordEncoder.getInstance();
    }

}

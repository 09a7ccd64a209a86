/*
 * Builds the security filter chain for request paths starting with /v; with @Order(1) it is
 * consulted before the order-2 chain. A custom filter, built with the name "IpAuthentication",
 * runs after basic authentication. Every matched request needs role VALID_IP, and only the
 * injected IP provider authenticates.
 */
package com.ellerel.token.authentication;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

@Configuration
@Order(1)
public class CustomWebSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter{

  @Autowired
  IpAuthenticationProvider ipAuthenticationProvider;

  @Override
  protected void configure(HttpSecurity httpSecurity)throws Exception{
    httpSecurity
      .regexMatcher("/v.*")
      .addFilterAfter(new CustomAnonymousAuthenticationFilter("IpAuthentication"), BasicAuthenticationFilter.class)
      .authorizeRequests()
      .anyRequest()
      .hasRole("VALID_IP")
    .and()
      .csrf()
      .disable();
  }

  @Override
  protected void configure(AuthenticationManagerBuilder auth){
    auth.authenticationProvider(ipAuthenticationProvider);
  }
}

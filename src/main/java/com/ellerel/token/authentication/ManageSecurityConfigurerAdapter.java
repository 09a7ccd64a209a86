/*
 * Builds the security filter chain consulted after the order-1 one, for paths matching ^/manage.*.
 * Each request must hold role ENDPOINT_ADMIN, credentials come in through HTTP Basic, and only the
 * injected manager provider checks them.
 */
package com.ellerel.token.authentication;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

@Configuration
@Order(2)
public class ManageSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter{

  @Autowired
  ManagerAuthenticationProvider managerAuthenticationProvider;

  /**
   * hasRole adds the ROLE_ prefix, so the authority granted must be ROLE_ENDPOINT_ADMIN.
   */
  String roles="ENDPOINT_ADMIN";

  @Override
  protected void configure(HttpSecurity http)throws Exception{
    http
      .regexMatcher("^/manage.*")
      .authorizeRequests()
      .anyRequest()
      .hasRole(roles)
    .and()
      .httpBasic();
  }

  @Override
  protected void configure(AuthenticationManagerBuilder auth){
    auth.authenticationProvider(managerAuthenticationProvider);
  }

}

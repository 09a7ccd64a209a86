/*
 * Spring configuration that turns on binding of CacheProperties and supplies the Actuator audit
 * event store, which keeps audit events in process memory only, so they are gone once the
 * application stops.
 */
package com.ellerel.token;

import com.ellerel.token.cache.CacheProperties;

import org.springframework.boot.actuate.audit.AuditEventRepository;
import org.springframework.boot.actuate.audit.InMemoryAuditEventRepository;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

@org.springframework.context.annotation.Configuration
@EnableConfigurationProperties(CacheProperties.class)
public class Configuration {
    @Bean
    AuditEventRepository auditEventRepository() {
        return new InMemoryAuditEventRepository();
    }
}

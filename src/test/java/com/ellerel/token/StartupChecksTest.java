/*
 * Starts the full application with half-given security settings and expects startup to fail with
 * the exact root-cause message shown in each row.
 */
package com.ellerel.token;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.builder.SpringApplicationBuilder;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

class StartupChecksTest {

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "--security.service.name=service | Property 'security.service.password' should not be empty",
        "--spring.profiles.active=basic-authentication-for-generation | Property 'security.service.name' should not be empty",
        "--security.validate.ip-white-list=* | Property 'security.generate.ip-white-list' should not be empty",
        "--security.generate.ip-white-list=*,--security.validate.ip-white-list=* | Profile 'ip-whitelist-authentication' should be activated when ip white lists are used."
    })
    void halfGivenConfigurationStopsTheStart(String arguments, String message) {
        // The arguments in each row are separated by commas, so the last row yields three
        // arguments; server.port=0 lets the server take any free port, so runs do not clash.
        String[] args = (arguments + ",--server.port=0").split(",");
        assertThatThrownBy(() -> new SpringApplicationBuilder(Application.class).run(args))
            .hasRootCauseMessage(message);
    }
}

package com.ellerel.token.api;

import com.ellerel.token.RequestValidatorV1;
import com.ellerel.token.RequestValidatorV2;
import com.ellerel.token.model.v2.Request;
import com.ellerel.token.service.CacheService;
import com.ellerel.token.service.EncryptionService;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Token generation service version {@value #VERSION}.
 */
@RestController
public class ControllerV2 extends BaseController {

    /**
     * Version link:
     *
     * <pre>
     *     <code>{@value com.ellerel.token.api.ControllerV2#VERSION}</code>
     * </pre>
     */
    public static final int VERSION = 2;

    /**
     * No default here, so a missing property stops the application from starting.
     */
    @Value("${token.items-max-count}")
    private int tokenItemsMaxCount;

    /**
     * Falls back to the text "N/A" when the property is absent; the value is passed to
     * RequestValidatorV2 unchanged.
     */
    @Value("${validate.storage-configurations.parameter-list:N/A}")
    private String validStorageConfigurationsParameters;

    private RequestValidatorV1 requestValidatorV1;
    private RequestValidatorV2 requestValidatorV2;

    /**
     * Controller constructor.
     *
     * @param encryptionService Encryption service instance.
     * @param cacheService      Caching service instance.
     * @param eventPublisher    Application event publisher instance.
     */
    public ControllerV2(EncryptionService encryptionService, CacheService cacheService, ApplicationEventPublisher eventPublisher) {
        super(encryptionService, cacheService, eventPublisher);
    }

    /**
     * Initialize validators.
     */
    @PostConstruct
    public void init() {
        // Created after injection because both validators need @Value fields that are not yet set
        // in the constructor.
        requestValidatorV1 = new RequestValidatorV1(tokenItemsMaxCount);
        requestValidatorV2 = new RequestValidatorV2(validStorageConfigurationsParameters);
    }

    /**
     * Generates token for given request data.
     *
     * @param json Tokenization request.
     * @param request Http servlet request.
     * @return Response entity containing token for given request data.
     */
    @PostMapping(value = "/v" + VERSION + GENERATE_ENDPOINT, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> token(@RequestBody Request json, HttpServletRequest request) {
        try {
            // Validators run in this order and the first exception stops the chain, so a v2
            // request must also pass every v1 rule.
            requestValidatorV1.validate(json);
            requestValidatorV2.validate(json);
            return super.generateToken(json, request);
        } catch (Exception e) {
            return makeGenerationErrorResponce(e);
        }
    }

    /**
     * Validate corresponding to given token request data.
     *
     * @param token Token to validate.
     * @param request Validation request.
     * @return Response entity containing corresponding to given token request data.
     */
    @GetMapping(value = "/v" + VERSION + VALIDATE_ENDPOINT, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> token(@RequestParam("token") String token, HttpServletRequest request) {
        // Only tokens generated with a version 2 request pass the version check; a token from
        // another version gets 404.
        return super.validateToken(token, request);
    }

    /**
     * Gets token generation service version.
     *
     * @return Token generation service version.
     */
    @Override
    int getVersion() {
        return VERSION;
    }
}

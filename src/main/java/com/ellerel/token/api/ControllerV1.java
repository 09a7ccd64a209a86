package com.ellerel.token.api;

import com.ellerel.token.RequestValidatorV1;
import com.ellerel.token.model.v1.Request;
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
public class ControllerV1 extends BaseController {

    /**
     * Version link:
     *
     * <pre>
     *     <code>{@value #VERSION}</code>
     * </pre>
     */
    public static final int VERSION = 1;

    /**
     * This property has no default, so startup fails when it is absent.
     */
    @Value("${token.items-max-count}")
    private int tokenItemsMaxCount;

    private RequestValidatorV1 requestValidatorV1;

    /**
     * Controller constructor.
     *
     * @param encryptionService Encryption service instance.
     * @param cacheService      Caching service instance.
     * @param eventPublisher    Application event publisher instance.
     */
    public ControllerV1(EncryptionService encryptionService, CacheService cacheService, ApplicationEventPublisher eventPublisher) {
        super(encryptionService, cacheService, eventPublisher);
    }

    /**
     * Initialize validators.
     */
    @PostConstruct
    public void init() {
        // Built here rather than in the constructor because @Value fields are injected after
        // construction; tokenItemsMaxCount is still 0 inside the constructor.
        requestValidatorV1 = new RequestValidatorV1(tokenItemsMaxCount);
    }

    /**
     * Generates token for given request data.
     *
     * @param json Tokenization request data.
     * @param request Http servlet request.
     * @return Response entity containing token for given request data.
     */
    @PostMapping(value = "/v" + VERSION + GENERATE_ENDPOINT, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> token(@RequestBody Request json, HttpServletRequest request) {
        try {
            // Validation runs before generateToken, so a rejected request is never cached. Any
            // exception, including encryption failures, becomes a 400 carrying its message.
            requestValidatorV1.validate(json);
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
        // Only tokens generated with a version 1 request pass the version check; others get 404.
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

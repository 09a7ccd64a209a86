package com.ellerel.token.api;

import com.ellerel.token.RequestValidatorV1;
import com.ellerel.token.RequestValidatorV2;
import com.ellerel.token.RequestValidatorV3;
import com.ellerel.token.RequestValidatorV4;
import com.ellerel.token.model.v4.Request;
import com.ellerel.token.service.CacheService;
import com.ellerel.token.service.EncryptionService;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Token generation service version {@value #VERSION}.
 */
@RestController
public class ControllerV4 extends BaseController {

    /**
     * Version link:
     *
     * <pre>
     *     <code>{@value #VERSION}</code>
     * </pre>
     */
    public static final int VERSION = 4;

    @Value("${token.items-max-count}")
    private int tokenItemsMaxCount;

    /**
     * Falls back to the text "N/A" when the property is absent; tokenItemsMaxCount has no default
     * and must be set.
     */
    @Value("${validate.storage-configurations.parameter-list:N/A}")
    private String validStorageConfigurationsParameters;

    private RequestValidatorV1 requestValidatorV1;
    private RequestValidatorV2 requestValidatorV2;
    private RequestValidatorV3 requestValidatorV3;
    private RequestValidatorV4 requestValidatorV4;

    /**
     * Controller constructor.
     *
     * @param encryptionService Encryption service instance.
     * @param cacheService      Caching service instance.
     * @param eventPublisher    Application event publisher instance.
     */
    public ControllerV4(EncryptionService encryptionService, CacheService cacheService, ApplicationEventPublisher eventPublisher) {
        super(encryptionService, cacheService, eventPublisher);
    }

    /**
     * Initialize validators.
     */
    @PostConstruct
    public void init() {
        // Built here because @Value fields are injected only after the constructor returns. The v3
        // and v4 validators take no configuration.
        requestValidatorV1 = new RequestValidatorV1(tokenItemsMaxCount);
        requestValidatorV2 = new RequestValidatorV2(validStorageConfigurationsParameters);
        requestValidatorV3 = new RequestValidatorV3();
        requestValidatorV4 = new RequestValidatorV4();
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
            // Validators run from v1 to v4 and the first exception stops the chain, so a v4
            // request must also pass all earlier rules. Any failure, encryption errors included,
            // becomes a 400 with the exception message.
            requestValidatorV1.validate(json);
            requestValidatorV2.validate(json);
            requestValidatorV3.validate(json);
            requestValidatorV4.validate(json);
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
        // Only tokens generated with a version 4 request pass the version check; a token from
        // another version gets 404.
        return super.validateToken(token, request);
    }

    /**
     * Invalidate request.
     *
     * @param token String Token.
     * @return Result of the request.
     */
    @DeleteMapping(value = "/v" + VERSION + INVALIDATE_ENDPOINT)
    public ResponseEntity<String> invalidate(@RequestParam("token") String token) {
        try {
            // Decryption and cache failures are only logged. The endpoint always answers 204,
            // whether or not the token existed or could be decrypted.
            String decryptedToken = encryptionService.decrypt(token); // @RequestParam already decodes url encoded token
            // Removal uses the plain token, the same key generateToken used when caching the
            // request.
            cacheService.removeFromCache(decryptedToken);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        return ResponseEntity.noContent().build();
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

package com.ellerel.token.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellerel.token.model.BaseRequest;
import com.ellerel.token.service.CacheService;
import com.ellerel.token.service.EncryptionService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.constraints.NotNull;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.audit.listener.AuditApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RestController;

/**
 * Common functionality for all versions.
 */
@RestController
public abstract class BaseController {
    protected static final Logger LOGGER = LoggerFactory.getLogger(BaseController.class);

    /**
     * Generate endpoint name.
     */
    public static final String GENERATE_ENDPOINT = "/generate";

    /**
     * Validate endpoint name.
     */
    public static final String VALIDATE_ENDPOINT = "/validate";

    /**
     * Invalidate endpoint name.
     */
    public static final String INVALIDATE_ENDPOINT = "/invalidate";

    /**
     * Predefined audit event types.
     */
    static final String AUDIT_EVENT_TOKEN_GENERATION = "TOKEN-GENERATION";
    static final String AUDIT_EVENT_TOKEN_VALIDATION_SUCCESS = "TOKEN-VALIDATION-SUCCESS";
    static final String AUDIT_EVENT_TOKEN_VALIDATION_FAILURE = "TOKEN-VALIDATION-FAILURE";

    /**
     * Package-private so subclasses can call the services directly, as the invalidate endpoints
     * do.
     */
    final EncryptionService encryptionService;
    final CacheService cacheService;
    final ApplicationEventPublisher eventPublisher;
    /**
     * A default ObjectMapper, used only to serialize the cached request back to the validating
     * caller.
     */
    final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Used only in log messages that point to the audit events endpoint.
     */
    @Value("${server.port}")
    String serverPort;

    /**
     * Gets token generation service version.
     *
     * @return Token generation service version.
     */
    abstract int getVersion();

    /**
     * Base controller constructor.
     *
     * @param encryptionService Encryption service instance.
     * @param cacheService      Caching service instance.
     * @param eventPublisher    Application event publisher instance.
     */
    BaseController(EncryptionService encryptionService, CacheService cacheService, ApplicationEventPublisher eventPublisher) {
        this.encryptionService = encryptionService;
        this.cacheService = cacheService;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Generates {@code String} containing current time and UUID sequence as a token.
     *
     * @return String containing current time and UUID sequence.
     */
    String getToken() {
        // The format is "time=<LocalDateTime text>&uuid=<random UUID>". The random UUID keeps two
        // tokens made within the same clock tick distinct.
        return "time=" + LocalDateTime.now().toString() + "&uuid=" + UUID.randomUUID().toString();
    }

    /**
     * Posts audit event and returns UUID of the generated event.
     *
     * @param principal     Name of the principal.
     * @param eventType     Event type.
     * @param requestData   Data received and request.
     * @param responseData  Response data.
     * @param token         Token to post.
     * @return The UUID of the generated audit event.
     */
    String postAuditEvent(String principal, String eventType, Object requestData, Object responseData, String token) {
        // The event id is returned so a log line can point to the matching audit entry.
        // LinkedHashMap keeps the keys in insertion order in the audit data.
        String eventId = UUID.randomUUID().toString();
        Map<String, Object> auditData = new LinkedHashMap<>();
        auditData.put("eventId", eventId);
        auditData.put("request", requestData);
        auditData.put("response", responseData);
        auditData.put("token", token);
        eventPublisher.publishEvent(new AuditApplicationEvent(principal, eventType, auditData));

        return eventId;
    }

    /**
     * Logs exception to the log file and posts it to the audit events.
     * Also appends log file with the token audit event reference.
     *
     * @param e              Exception to log.
     * @param request        Tokenization request.
     * @param token          Token to post to the audit events.
     * @param decryptedToken Decrypted token to post to the audit events.
     */
    void log(Exception e, HttpServletRequest request, String token, String decryptedToken) {
        // Failures logged this way always use the validation-failure event type, with the token as
        // request data and no response.
        String eventId = postAuditEvent(request.getRemoteAddr(), BaseController.AUDIT_EVENT_TOKEN_VALIDATION_FAILURE, token, null, decryptedToken);
        LOGGER.error("Failed with error {}, token info can be found in audit log http://localhost:{}/manage/auditevents by eventId = {}.", e.getMessage(), serverPort, eventId);
        LOGGER.error(e.getMessage(), e);
    }

    /**
     * Validates request version.
     *
     * @param request Generation request.
     */
    void validateVersion(@NotNull BaseRequest request) {
        Assert.isTrue(request.getVersion() == getVersion(), "Version mismatch");
    }

    /**
     * Validate corresponding to given token request data.
     *
     * @param token   Token to validate.
     * @param request Validation request.
     * @return Response entity containing corresponding to given token request data.
     */
    ResponseEntity<String> validateToken(String token, HttpServletRequest request) {
        ResponseEntity<String> ret;
        String decryptedToken = null;

        try {
            // If decryption throws, decryptedToken stays null, and the failure audit entry records
            // the raw token with a null decrypted value.
            decryptedToken = encryptionService.decrypt(token); // @RequestParam already decodes url encoded token
            // The cache is keyed by the plain token string that generateToken stored, not by the
            // encrypted form the client holds. A null result is answered with 404.
            BaseRequest json = (BaseRequest) cacheService.getFromCache(decryptedToken);
            if (json != null) {
                // Assert.isTrue throws IllegalArgumentException, so a token generated under
                // another version is answered here with 404 and the body "Version mismatch". A v2
                // token sent to /v1/validate therefore fails even though it is still cached.
                validateVersion(json);

                String response = objectMapper.writeValueAsString(json);

                postAuditEvent(request.getRemoteAddr(), BaseController.AUDIT_EVENT_TOKEN_VALIDATION_SUCCESS, token, response, decryptedToken);

                ret = new ResponseEntity<>(response, HttpStatus.OK);
            } else {
                String eventId = postAuditEvent(request.getRemoteAddr(), BaseController.AUDIT_EVENT_TOKEN_VALIDATION_FAILURE, token, null, decryptedToken);
                LOGGER.error("Token not found, more info can be found in audit log http://localhost:{}/manage/auditevents by eventId = {}.", serverPort, eventId);
                ret = new ResponseEntity<>("Token not found or expired", HttpStatus.NOT_FOUND);
            }
        } catch (IllegalArgumentException e) {
            log(e, request, token, decryptedToken);
            ret = new ResponseEntity<>(e.getMessage(), HttpStatus.NOT_FOUND);
        } catch (Exception e) {
            log(e, request, token, decryptedToken);
            ret = new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        return ret;
    }

    /**
     * Generates token for given request data.
     *
     * @param json    Generation request.
     * @param request Generation request.
     * @return Response entity containing token for given request data.
     * @throws NoSuchPaddingException             Forwarded exception.
     * @throws InvalidKeyException                Forwarded exception.
     * @throws NoSuchAlgorithmException           Forwarded exception.
     * @throws IllegalBlockSizeException          Forwarded exception.
     * @throws InvalidAlgorithmParameterException Forwarded exception.
     * @throws BadPaddingException                Forwarded exception.
     */
    ResponseEntity<String> generateToken(BaseRequest json, HttpServletRequest request) throws
            NoSuchPaddingException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            IllegalBlockSizeException,
            InvalidAlgorithmParameterException,
            BadPaddingException {
        String token = getToken();
        // The plain token is the cache key; only its encrypted form is returned and later sent
        // back for validation.
        cacheService.addToCache(token, json);
        String encrypted = encryptionService.encrypt(token);

        // The audit entry holds the request body, the encrypted token as the response, and the
        // plain token.
        postAuditEvent(request.getRemoteAddr(), BaseController.AUDIT_EVENT_TOKEN_GENERATION, json, encrypted, token);

        return new ResponseEntity<>(encrypted, HttpStatus.OK);
    }

    /**
     * Generates error response.
     * @param e Exception that contains error message.
     * @return Error response.
     */
    ResponseEntity<String> makeGenerationErrorResponce(Exception e) {
        LOGGER.error(e.getMessage(), e);
        HttpHeaders headers = new HttpHeaders();
        // Sets the charset explicitly because the body is a raw exception message;
        // StandardCharsets.UTF_8 prints as "UTF-8".
        headers.add("Content-Type", "text/plain; charset=" + StandardCharsets.UTF_8);
        return new ResponseEntity<>(e.getMessage(), headers, HttpStatus.BAD_REQUEST);
    }
}

/*
 * Checks a token Request and reports the first broken rule by throwing IllegalArgumentException,
 * via Spring's Assert, with that rule's message. validate bounds the item count, then runs the
 * study, history, permission and restriction checks in that order; each check can also be called
 * on its own within the package.
 */
package com.ellerel.token;

import com.ellerel.token.model.Item;
import com.ellerel.token.model.Item.History;
import com.ellerel.token.model.Request;
import com.ellerel.token.model.Request.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

import static java.util.Arrays.asList;
import static org.apache.commons.collections.ListUtils.unmodifiableList;
import static org.springframework.util.StringUtils.isEmpty;

public class RequestValidator {

    /**
     * Matching uses equals, so "search" is rejected while "SEARCH" passes.
     */
    public static final List VALID_PERMISSIONS = unmodifiableList(
        asList("SEARCH", "EXPORT_ISO", "EXPORT_ARCH", "FORWARD", "REPORT_VIEW", "REPORT_UPLOAD", "PATIENT_HISTORY",
        "3D_RENDERING", "UPLOAD_DICOM_LIBRARY", "ADMIN", "ANONYMOUS_VIEW", "DOCUMENT_VIEW")
    );

    private final int tokenItemsMaxCount;


    public RequestValidator(int tokenItemsMaxCount) {
        this.tokenItemsMaxCount = tokenItemsMaxCount;
    }


    public void validate(Request request) {
        Assert.isTrue(request.getItems() != null && !request.getItems().isEmpty(), "Missing items");

        // Strict bound: with tokenItemsMaxCount 5, four items pass and five fail.
        Assert.isTrue(request.getItems().size() < tokenItemsMaxCount, "Items too much");

        // Studies and history are read from the first item only.
        Item item = request.getItems().get(0);
        validateStudies(item.getStudies());
        validateHistory(item.getHistory());
        validatePermissions(request.getPermissions());
        validateRestrictions(request.getRestrictions());
    }


    /**
     * isEmpty treats null and "" as unset. Valid shapes are study alone, or accnum and/or patient
     * without study, each with storage; accnum "A1" plus study "S1" fails.
     */
    static void validateStudies(Item.Studies studies) {
        Assert.notNull(studies, "Studies is empty");
        Assert.isTrue(!isEmpty(studies.getAccnum()) || !isEmpty(studies.getPatient()) || !isEmpty(studies.getStudy()),
                      "One of accnum, patient, study must be set");

        Assert.isTrue(!isEmpty(studies.getStorage()), "Storage is empty");
        if (!isEmpty(studies.getStudy())) {
            Assert.isTrue(isEmpty(studies.getAccnum()), "Incorrect combination: accnum + study");
            Assert.isTrue(isEmpty(studies.getPatient()), "Incorrect combination: patient + study");
        }
    }

    /**
     * Null passes as no history; a non-null list needs at least one entry, and its first entry
     * follows the studies rules.
     */
    static void validateHistory(List<History> histories) {
        if (histories != null) {
            Assert.notEmpty(histories, "Empty history not allowed");

            Item.History history = histories.get(0);
            Assert.isTrue(!isEmpty(history.getAccnum()) || !isEmpty(history.getPatient()) || !isEmpty(history.getStudy()),
                          "History: one of accnum, patient, study must be set");

            Assert.isTrue(!isEmpty(history.getStorage()), "History: storage is empty");
            if (!isEmpty(history.getStudy())) {
                Assert.isTrue(isEmpty(history.getAccnum()), "History: incorrect combination: accnum + study");
                Assert.isTrue(isEmpty(history.getPatient()), "History: incorrect combination: patient + study");
            }
        }
    }

    /**
     * Null passes, an empty list fails, and a null entry fails as Permission 'null' not valid.
     */
    static void validatePermissions(List<String> permissions) {
        if (permissions != null) {
            Assert.notEmpty(permissions, "Empty permissions not allowed");
            for (String role: permissions) {
                Assert.isTrue(VALID_PERMISSIONS.contains(role), "Permission '" + role + "' not valid");
            }
        }
    }

    /**
     * Null passes; otherwise patient must be non-null and then non-empty, each with its own
     * message.
     */
    static void validateRestrictions(Restrictions restrictions) {
        if (restrictions != null) {
            Assert.isTrue(restrictions.getPatient() != null, "Empty restrictions not allowed");
            Assert.isTrue(!restrictions.getPatient().isEmpty(), "Restrictions: empty patient not allowed");
        }
    }

}

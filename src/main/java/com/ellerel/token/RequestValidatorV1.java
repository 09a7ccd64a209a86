/*
 * Checks v1 token requests and throws IllegalArgumentException, via Spring Assert, at the first
 * rule broken. validate checks the item count, then for each item its studies and history, along
 * with the request-wide permissions and restrictions. The static helpers each take one part and
 * accept null for the optional ones. Permissions are checked against a fixed list, and some of
 * them still pass but log a warning.
 */
package com.ellerel.token;

import com.ellerel.token.model.v1.Item;
import com.ellerel.token.model.v1.Request;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class RequestValidatorV1 {
  private static final Logger LOGGER = LoggerFactory.getLogger(RequestValidatorV1.class);

  public static final String LIVESHARE_GUEST_ROLE = "LIVESHARE_GUEST";
  /**
   * Allowed permission names, matched exactly and case-sensitively; the list is immutable.
   */
  public static final List<String> VALID_PERMISSIONS =
      List.of(
          "SEARCH",
          "EXPORT_ISO",
          "EXPORT_ARCH",
          "FORWARD",
          "REPORT_VIEW",
          "REPORT_UPLOAD",
          "PATIENT_HISTORY",
          "UPLOAD_DICOM_LIBRARY",
          "ADMIN",
          "ANONYMOUS_VIEW",
          "DOCUMENT_VIEW",
          "VIEW_PRIVATE",
          LIVESHARE_GUEST_ROLE,
          "BOUNDING_BOX_VIEW",
          "BOUNDING_BOX_EDIT",
          "FREE_DRAW_VIEW",
          "FREE_DRAW_EDIT",
          "SMART_DRAW_VIEW",
          "SMART_DRAW_EDIT",
          "COPY_TO_DICOM",
          "USER_SETTINGS",
          "CLEAR_CACHE",
          "PACSONE_VIEW_ONLY_PUBLIC",
          "SHORTCUTS_EDIT",
          "HANGING_PROTOCOLS_EDIT",
          "3D_RENDERING");

  /**
   * Every entry here is also in VALID_PERMISSIONS, so these still pass validation and only trigger
   * a warning.
   */
  public static final List<String> DEPRECATED_PERMISSIONS =
      List.of(
          "3D_RENDERING",
          "VIEW_PRIVATE"
      );

  private final int tokenItemsMaxCount;

  public RequestValidatorV1(int tokenItemsMaxCount) {
    this.tokenItemsMaxCount = tokenItemsMaxCount;
  }

  public void validate(Request request) {
    Assert.isTrue(request.getItems() != null && !request.getItems().isEmpty(), "Missing items");
    // The bound is exclusive: with tokenItemsMaxCount 10, at most 9 items are accepted.
    Assert.isTrue(request.getItems().size() < tokenItemsMaxCount, "Items too much");

    for (Item item : request.getItems()) {
        validateStudies(item.getStudies());
        validateHistory(item.getHistory());
        // Permissions and restrictions belong to the request, not the item, so they are re-checked
        // on every pass and a deprecated permission is logged once per item.
        validatePermissions(request.getPermissions());
        validateRestrictions(request.getRestrictions());
    }
  }

  static void validateStudies(Item.Studies studies) {
    Assert.notNull(studies, "Studies is empty");
    // At least one locator must have length; hasLength rejects null and "" but accepts blanks such
    // as " ".
    Assert.isTrue(
        StringUtils.hasLength(studies.getAccnum())
            || StringUtils.hasLength(studies.getPatient())
            || StringUtils.hasLength(studies.getStudy())
            || StringUtils.hasLength(studies.getFile()),
        "One of accnum, patient, study, file must be set");
    Assert.isTrue(StringUtils.hasLength(studies.getStorage()), "Storage is empty");

    // A study identifier rules out accnum, patient and studyDate in the same item.
    if (StringUtils.hasLength(studies.getStudy())) {
      Assert.isTrue(
          !StringUtils.hasLength(studies.getAccnum()),
          "Incorrect combination: accnum + study");
      Assert.isTrue(
          !StringUtils.hasLength(studies.getPatient()),
          "Incorrect combination: patient + study");
      Assert.isTrue(
          !StringUtils.hasLength(studies.getStudyDate()),
          "Incorrect combination: studyDate + study");
    }

    // A folder rules out accnum, file and study and requires a patient id, so folder plus patient
    // is the accepted shape.
    if (StringUtils.hasLength(studies.getFolder())) {
      Assert.isTrue(
          !StringUtils.hasLength(studies.getAccnum()),
          "Incorrect combination: accnum + folder");
      Assert.isTrue(
          !StringUtils.hasLength(studies.getFile()),
          "Incorrect combination: file + folder");
      Assert.isTrue(
          !StringUtils.hasLength(studies.getStudy()),
          "Incorrect combination: study + folder");
      Assert.isTrue(
          StringUtils.hasLength(studies.getPatient()),
          "Missing patient id");
    }

    if (StringUtils.hasLength(studies.getStudyDate())) {
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
      try {
        // Only the format is checked, and the parsed value is discarded. Any parse error is logged
        // and turned into the same IllegalArgumentException as the other checks.
        LocalDate.parse(studies.getStudyDate(), formatter);
      } catch (Exception e) {
        LOGGER.error(e.getMessage());
        Assert.isTrue(
            false,
            "Incorrect date, date format should be 'YYYYMMDD'");
      }
    }
  }

  static void validateHistory(List<Item.History> histories) {
    // A null history is allowed, but a present one must hold at least one entry.
    if (histories != null) {
      Assert.notEmpty(histories, "Empty history not allowed");

      // Only the first entry is checked. It gets the locator, storage and study rules from
      // validateStudies, but not the folder or date-format rules.
      Item.History history = histories.get(0);
      Assert.isTrue(
          StringUtils.hasLength(history.getAccnum())
              || StringUtils.hasLength(history.getPatient())
              || StringUtils.hasLength(history.getStudy())
              || StringUtils.hasLength(history.getFile()),
          "History: one of accnum, patient, study, file must be set");
      Assert.isTrue(
          StringUtils.hasLength(history.getStorage()), "History: storage is empty");

      if (StringUtils.hasLength(history.getStudy())) {
        Assert.isTrue(
            !StringUtils.hasLength(history.getAccnum()),
            "History: incorrect combination: accnum + study");
        Assert.isTrue(
            !StringUtils.hasLength(history.getPatient()),
            "History: incorrect combination: patient + study");
        Assert.isTrue(
            !StringUtils.hasLength(history.getStudyDate()),
            "History: incorrect combination: studyDate + study");
      }
    }
  }

  static void validatePermissions(List<String> permissions) {
    if (permissions != null) {
      for (String role : permissions) {
        // The null test comes first because contains(null) on a List.of list throws
        // NullPointerException; it also keeps the deprecation lookup below from seeing null.
        Assert.isTrue(role != null && VALID_PERMISSIONS.contains(role), "Permission '" + role + "' not valid");
        if (DEPRECATED_PERMISSIONS.contains(role)) {
          LOGGER.warn("Deprecated permission [{}]", role);
        }
      }
    }
  }

  static void validateRestrictions(Request.Restrictions restrictions) {
    if (restrictions != null) {
      // Present restrictions must carry a non-empty patient list with no null or zero-length ids.
      Assert.isTrue(restrictions.getPatient() != null, "Empty restrictions not allowed");
      Assert.isTrue(!restrictions.getPatient().isEmpty(), "Restrictions: empty patient not allowed");
      restrictions.getPatient().forEach(s -> Assert.isTrue(StringUtils.hasLength(s), "Restrictions: empty patient id not allowed"));
    }
  }
}

/*
 * Unit tests for the request validators of versions 1 to 4, run without Spring. Each case parses
 * single-quoted JSON through TokenCalls.json into a model and hands it to a validator or to one of
 * its static checks. It then expects either no exception or an IllegalArgumentException with an
 * exact message. The messages are compared word for word, so changing any validator text means
 * changing these strings too.
 */
package com.ellerel.token;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellerel.token.model.v1.Item;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static com.ellerel.token.TokenCalls.STUDY;
import static com.ellerel.token.TokenCalls.json;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RequestValidatorsTest {

    /**
     * findAndRegisterModules loads every Jackson module found on the classpath through the service
     * loader; one mapper is shared by all tests because a configured ObjectMapper can be reused
     * across reads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules();

    private static <T> T read(String singleQuoted, Class<T> type) throws Exception {
        return MAPPER.readValue(json(singleQuoted), type);
    }

    private static void assertRejected(String message, Executable check) {
        // assertThrows fails the test if nothing is thrown or a different exception type is
        // thrown; the returned exception's message must then equal the expected text exactly.
        assertEquals(message, assertThrows(IllegalArgumentException.class, check).getMessage());
    }

    private static void assertStudiesRejected(String message, String studies) throws Exception {
        Item.Studies parsed = read(studies, Item.Studies.class);
        // Parsing happens before the lambda, so only validateStudies runs inside assertThrows.
        assertRejected(message, () -> RequestValidatorV1.validateStudies(parsed));
    }

    private static com.ellerel.token.model.v1.Request v1(String singleQuoted) throws Exception {
        return read(singleQuoted, com.ellerel.token.model.v1.Request.class);
    }

    @Test
    void v1ItemCountMustStayBelowTheMaximumAndEveryItemIsChecked() throws Exception {
        // With a maximum of 3, two items pass and three are rejected, so the item count must stay
        // strictly below the constructor argument.
        RequestValidatorV1 validator = new RequestValidatorV1(3);
        // An empty items list already counts as missing, not only an absent one.
        com.ellerel.token.model.v1.Request missing = v1("{'items':[]}");
        com.ellerel.token.model.v1.Request two = v1("{'items':[" + STUDY + "," + STUDY + "]}");
        com.ellerel.token.model.v1.Request three = v1("{'items':[" + STUDY + "," + STUDY + "," + STUDY + "]}");
        // The first item is valid and the second lacks storage, so the rejection shows that every
        // item is checked, not only the first.
        com.ellerel.token.model.v1.Request secondBad = v1("{'items':[" + STUDY + ",{'studies':{'study':'s'}}]}");

        assertRejected("Missing items", () -> validator.validate(missing));
        assertDoesNotThrow(() -> validator.validate(two));
        assertRejected("Items too much", () -> validator.validate(three));
        assertRejected("Storage is empty", () -> validator.validate(secondBad));
    }

    @Test
    void v1StudiesNeedAnIdAndStorageInAllowedCombinations() throws Exception {
        // Only storage is set, so no identifier among accnum, patient, study or file is present.
        assertStudiesRejected("One of accnum, patient, study, file must be set", "{'storage':'S'}");
        // A file together with its storage is enough to pass.
        assertDoesNotThrow(() -> RequestValidatorV1.validateStudies(read("{'file':'f','storage':'S'}", Item.Studies.class)));
        // study cannot be paired with accnum, patient or studyDate; each message names the other
        // field first, then study.
        assertStudiesRejected("Incorrect combination: accnum + study", "{'study':'s','accnum':'a','storage':'S'}");
        assertStudiesRejected("Incorrect combination: patient + study", "{'study':'s','patient':'p','storage':'S'}");
        assertStudiesRejected("Incorrect combination: studyDate + study", "{'study':'s','studyDate':'20240131','storage':'S'}");
        // folder is refused next to accnum or file, yet it is accepted with patient and studyDate,
        // as the passing case below shows.
        assertStudiesRejected("Incorrect combination: accnum + folder", "{'accnum':'a','folder':'d','storage':'S'}");
        assertStudiesRejected("Incorrect combination: file + folder", "{'file':'f','folder':'d','storage':'S'}");
        assertDoesNotThrow(() -> RequestValidatorV1.validateStudies(read("{'patient':'p','folder':'d','studyDate':'20240131','storage':'S'}", Item.Studies.class)));
        // Only the compact form passes: 20240131 is accepted while 31.01.2024 is rejected.
        assertStudiesRejected("Incorrect date, date format should be 'YYYYMMDD'", "{'patient':'p','studyDate':'31.01.2024','storage':'S'}");
    }

    @Test
    void v1HistoryPermissionsAndRestrictions() throws Exception {
        RequestValidatorV1 validator = new RequestValidatorV1(10);
        // items is an open prefix that each case closes with its own history field; for example,
        // items + "'history':[]}]}" becomes one item with an empty history.
        String items = "{'items':[{'studies':{'study':'s','storage':'S'},";
        com.ellerel.token.model.v1.Request emptyHistory = v1(items + "'history':[]}]}");
        com.ellerel.token.model.v1.Request historyWithoutStorage = v1(items + "'history':[{'patient':'p'}]}]}");
        com.ellerel.token.model.v1.Request historyStudyAndDate = v1(items + "'history':[{'study':'s','studyDate':'20240131','storage':'S'}]}]}");
        com.ellerel.token.model.v1.Request unknownPermission = v1(items + "'history':[{'study':'s','storage':'S'}]}],'permissions':['3D_RENDERING','FLY']}");

        // History entries go through the same studies rules as items, with the messages prefixed
        // by "History: " and their first letter lowercased.
        assertRejected("Empty history not allowed", () -> validator.validate(emptyHistory));
        assertRejected("History: storage is empty", () -> validator.validate(historyWithoutStorage));
        assertRejected("History: incorrect combination: studyDate + study", () -> validator.validate(historyStudyAndDate));
        // 3D_RENDERING passes and only FLY is named in the message, so each permission is checked
        // on its own.
        assertRejected("Permission 'FLY' not valid", () -> validator.validate(unknownPermission));

        // Restrictions with no patient list, with an empty list, and with a list holding an empty
        // id are three separate errors.
        assertRejected("Empty restrictions not allowed",
            () -> RequestValidatorV1.validateRestrictions(read("{}", com.ellerel.token.model.v1.Request.Restrictions.class)));
        assertRejected("Restrictions: empty patient not allowed",
            () -> RequestValidatorV1.validateRestrictions(read("{'patient':[]}", com.ellerel.token.model.v1.Request.Restrictions.class)));
        assertRejected("Restrictions: empty patient id not allowed",
            () -> RequestValidatorV1.validateRestrictions(read("{'patient':['p','']}", com.ellerel.token.model.v1.Request.Restrictions.class)));
    }

    @Test
    void v2UserAndStorageConfigurationRules() throws Exception {
        String parameterB = "{'storageConfiguration':[{'storage':'S','parameters':[{'name':'b','value':'x'}]}]}";
        com.ellerel.token.model.v2.Request withB = read(parameterB, com.ellerel.token.model.v2.Request.class);
        // Replacing 'x' with '' keeps the name b but makes the value an empty string.
        com.ellerel.token.model.v2.Request emptyValue = read(parameterB.replace("'x'", "''"), com.ellerel.token.model.v2.Request.class);
        com.ellerel.token.model.v2.Request noStorage = read("{'storageConfiguration':[{'parameters':[]}]}", com.ellerel.token.model.v2.Request.class);
        com.ellerel.token.model.v2.Request noConfiguration = read("{'storageConfiguration':[]}", com.ellerel.token.model.v2.Request.class);
        com.ellerel.token.model.v2.Request userWithoutName = read("{'user':{'id':'u'}}", com.ellerel.token.model.v2.Request.class);
        // The allowed names are given as "a, b" with a space; b passing below means the entry
        // after the comma and space still matches b.
        RequestValidatorV2 listed = new RequestValidatorV2("a, b");

        // withB carries no items, so RequestValidatorV2.validate is expected to check only the
        // fields that v2 adds.
        assertDoesNotThrow(() -> listed.validate(withB));
        // A list holding only N/A does not contain b; indexes in the messages count from zero.
        assertRejected("Storage configuration[0] parameter[0] name is not allowed", () -> new RequestValidatorV2("N/A").validate(withB));
        assertRejected("Storage configuration[0] parameter[0] value is empty", () -> listed.validate(emptyValue));
        assertRejected("Storage configuration[0] storage is empty", () -> listed.validate(noStorage));
        // An empty configuration list is rejected as a whole, with no index in the message.
        assertRejected("Storage configuration is empty", () -> listed.validate(noConfiguration));
        // A user that has an id but no name is rejected.
        assertRejected("User name is empty", () -> listed.validate(userWithoutName));
    }

    @Test
    void v3SegmentationRules() throws Exception {
        RequestValidatorV3 validator = new RequestValidatorV3();
        // A segmentation object with no segments field counts as empty.
        com.ellerel.token.model.v3.Request noSegments = read("{'segmentation':{}}", com.ellerel.token.model.v3.Request.class);
        com.ellerel.token.model.v3.Request noStorage = read("{'segmentation':{'segments':[{'instance':'i'}]}}", com.ellerel.token.model.v3.Request.class);

        assertRejected("Segmentation is empty", () -> validator.validate(noSegments));
        // A segment that lacks its storage is reported under the BoundingBox name, not Segment.
        assertRejected("BoundingBox.storage is empty", () -> validator.validate(noStorage));
    }

    @Test
    void v4PluginConfigurationRules() throws Exception {
        RequestValidatorV4 validator = new RequestValidatorV4();
        com.ellerel.token.model.v4.Request none = read("{'pluginConfigurations':[]}", com.ellerel.token.model.v4.Request.class);
        com.ellerel.token.model.v4.Request noParameters = read("{'pluginConfigurations':[{'pluginName':'p'}]}", com.ellerel.token.model.v4.Request.class);
        com.ellerel.token.model.v4.Request noValue = read("{'pluginConfigurations':[{'pluginName':'p','parameters':[{'name':'n'}]}]}", com.ellerel.token.model.v4.Request.class);

        assertRejected("PluginConfigurations is empty", () -> validator.validate(none));
        assertRejected("Plugin configuration[0] parameters are empty", () -> validator.validate(noParameters));
        assertRejected("Plugin configuration[0] parameters[0] parameter value is empty", () -> validator.validate(noValue));
        // The same validator instance must give the same messages a second time, so its result
        // must not depend on earlier calls.
        assertRejected("Plugin configuration[0] parameters are empty", () -> validator.validate(noParameters));
        assertRejected("Plugin configuration[0] parameters[0] parameter value is empty", () -> validator.validate(noValue));
    }
}

/*
 * Checks JsonUtils against one fixed answer holding one vulnerability, two data elements and one
 * occurrence. deserializeJson must fill the nested objects and map snake_case keys such as
 * start_line and data_element_ids to their fields. getDataElementName must resolve a known id and
 * throw for an unknown one.
 */
package taltelor.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {
    /**
     * The vulnerability lists both ids, so each of the two data elements is needed to resolve its
     * names.
     */
    private static final String RESULT = "{\"vulnerabilities\": [{\"type\": \"SQL Injection\", \"severity\": \"Critical\","
            + " \"remediation\": \"Use a PreparedStatement.\", \"data_element_ids\": [\"email\", \"ssn\"],"
            + " \"code_segment\": {\"file\": \"/Demo/src/Dao.java\", \"start_line\": 12, \"end_line\": 14, \"column\": 9}}],"
            + " \"data_elements\": [{\"id\": \"email\", \"name\": \"Email Address\"}, {\"id\": \"ssn\", \"name\": \"Social Security Number\"}],"
            + " \"occurrences\": [{\"hash\": \"5f1c0a2e\", \"sensitivity\": \"Low\", \"data_element_id\": \"email\","
            + " \"code_segment\": {\"file\": \"/Demo/src/Dao.java\", \"start_line\": 7, \"end_line\": 7, \"column\": 22}}]}";

    @Test
    void deserializesNestedResult() {
        TalteLorResult result = JsonUtils.deserializeJson(RESULT);

        Vulnerability vulnerability = result.getVulnerabilities().get(0);
        assertEquals("SQL Injection", vulnerability.getType());
        assertEquals("Critical", vulnerability.getSeverity());
        assertEquals("Use a PreparedStatement.", vulnerability.getRemediation());
        // List equality checks the ids and their order.
        assertEquals(java.util.List.of("email", "ssn"), vulnerability.getDataElementIds());
        assertEquals("/Demo/src/Dao.java", vulnerability.getCodeSegment().getFile());
        assertEquals(12, vulnerability.getCodeSegment().getStartLine());
        assertEquals(14, vulnerability.getCodeSegment().getEndLine());

        Occurrence occurrence = result.getOccurrences().get(0);
        assertEquals("5f1c0a2e", occurrence.getHash());
        assertEquals("Low", occurrence.getSensitivity());
        assertEquals("email", occurrence.getDataElementId());
        assertEquals(7, occurrence.getCodeSegment().getStartLine());
        assertEquals(22, occurrence.getCodeSegment().getColumn());
        // Only the number of data elements is checked here; a name is checked in the next test.
        assertEquals(2, result.getDataElements().size());
    }

    @Test
    void getDataElementNameFindsByIdOrThrows() throws Exception {
        TalteLorResult result = JsonUtils.deserializeJson(RESULT);

        assertEquals("Social Security Number", JsonUtils.getDataElementName(result.getDataElements(), "ssn"));
        // No data element has the id phone, so the lookup must throw; only the type Exception is
        // asserted.
        assertThrows(Exception.class, () -> JsonUtils.getDataElementName(result.getDataElements(), "phone"));
    }
}

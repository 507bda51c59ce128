/*
 * Holds one detected occurrence of a data element: a hash, a sensitivity label, the element's id
 * and the code segment where it appears, serialized by Gson with snake_case keys for the two
 * compound names.
 */
package taltelor.ai;

import com.google.gson.annotations.SerializedName;

public class Occurrence {
    private String hash;
    private String sensitivity;
    /**
     * Gson reads and writes this field under the JSON key data_element_id, not under the Java
     * field name.
     */
    @SerializedName("data_element_id")
    private String dataElementId;
    /**
     * Mapped to the JSON key code_segment; the nested object is deserialized as a CodeSegment.
     */
    @SerializedName("code_segment")
    private CodeSegment codeSegment;

    public Occurrence(String hash, String sensitivity, String dataElementId, CodeSegment codeSegment) {
        this.hash = hash;
        this.sensitivity = sensitivity;
        this.dataElementId = dataElementId;
        this.codeSegment = codeSegment;
    }

    // Getters and setters
    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(String sensitivity) {
        this.sensitivity = sensitivity;
    }

    public String getDataElementId() {
        return dataElementId;
    }

    public void setDataElementId(String dataElementId) {
        this.dataElementId = dataElementId;
    }

    public CodeSegment getCodeSegment() {
        return codeSegment;
    }

    public void setCodeSegment(CodeSegment codeSegment) {
        this.codeSegment = codeSegment;
    }
}

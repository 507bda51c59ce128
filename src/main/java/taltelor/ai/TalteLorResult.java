/*
 * Holds the answer's three lists; vulnerabilities and occurrences name data elements by id, which
 * are resolved against dataElements. A list absent from the JSON stays null, and analyze refuses
 * such an answer.
 */
package taltelor.ai;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The analysis service's answer, as read by JsonUtils.deserializeJson.
 */
public class TalteLorResult {
    private List<Vulnerability> vulnerabilities;
    @SerializedName("data_elements")
    private List<DataElement> dataElements;
    private List<Occurrence> occurrences;

    public List<Vulnerability> getVulnerabilities() {
        return vulnerabilities;
    }

    public List<DataElement> getDataElements() {
        return dataElements;
    }

    public List<Occurrence> getOccurrences() {
        return occurrences;
    }
}

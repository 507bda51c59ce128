/*
 * Parses JSON text into a TalteLorResult with one shared Gson instance, and resolves a data
 * element id to its name.
 */
package taltelor.ai;

import com.google.gson.Gson;

import java.util.List;

public class JsonUtils {
    private static final Gson gson = new Gson();

    public static TalteLorResult deserializeJson(String jsonString) {
        return gson.fromJson(jsonString, TalteLorResult.class);
    }

    /**
     * Returns the first match; throws a checked Exception when no element has the id, including on
     * an empty list.
     */
    public static String getDataElementName(List<DataElement> dataElements, String id) throws Exception {
        return dataElements.stream()
                           .filter(element -> element.getId().equals(id))
                           .findFirst()
                           .map(DataElement::getName)
                           .orElseThrow(() -> new Exception("DataElement not found"));
    }
}

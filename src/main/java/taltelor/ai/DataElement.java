/*
 * Pairs a data element id with the name that result rows show.
 */
package taltelor.ai;

public class DataElement {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

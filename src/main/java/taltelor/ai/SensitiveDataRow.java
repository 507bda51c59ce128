package taltelor.ai;

/**
 * One row of the Sensitive Data tab. toArray gives the cells in the view's SENSITIVE_DATA_COLUMNS
 * order.
 */
public class SensitiveDataRow {
    private final String type;
    private final String sensitivity;
    private final String file;
    private final int line;
    private final int column;

    public SensitiveDataRow(String type, String sensitivity, String file, int line, int column) {
        this.type = type;
        this.sensitivity = sensitivity;
        this.file = file;
        this.line = line;
        this.column = column;
    }

    public String[] toArray() {
        return new String[] {type, sensitivity, file, String.valueOf(line), String.valueOf(column)};
    }
}

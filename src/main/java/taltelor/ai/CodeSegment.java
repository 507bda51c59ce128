package taltelor.ai;

import com.google.gson.annotations.SerializedName;

/**
 * Where a finding is: the file's workspace path, and lines and column counted from 1.
 */
public class CodeSegment {
    private String file;
    @SerializedName("start_line")
    private int startLine;
    @SerializedName("end_line")
    private int endLine;
    private int column;

    public String getFile() {
        return file;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getColumn() {
        return column;
    }
}

/*
 * Shows analysis results in a view with two tabs, vulnerabilities and sensitive data, each a table
 * whose rows are plain text items filled from row objects. setVulnerabilities, setSensitiveData
 * and clearAllData post their work to the table's display with asyncExec and recheck disposal when
 * it runs. Clicking a column header sorts by copying out every cell text, sorting the copies and
 * rebuilding the items, reversing on repeated clicks. Double-clicking a row opens the named file,
 * found by path, by path suffix or by file name across open projects, adds problem markers on the
 * given lines and selects them.
 */
package taltelor.ai;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.ITextEditor;

public class TalteLorResultView extends ViewPart {
    /**
     * Public view id constant for looking this view up by id.
     */
    public static final String ID = "taltelor.ai.resultView";
    private TableViewer vulnerabilitiesViewer;
    private TableViewer sensitiveDataViewer;
    private CTabFolder tabFolder;
    private CTabItem vulnerabilitiesTab;
    private CTabItem sensitiveDataTab;

    /**
     * Cells are read by fixed index elsewhere: 1 severity, 2 file, 3 start line, 4 end line.
     */
    private static final String[] VULNERABILITY_COLUMNS = {
        "Type", "Severity", "File", "Start Line", "End Line", "Data Elements", "Remediation"
    };

    private static final String[] SENSITIVE_DATA_COLUMNS = {
        "Type", "Sensitivity", "File", "Line", "Column"
    };

    /**
     * Pixel widths paired by index with VULNERABILITY_COLUMNS, so both arrays must keep the same
     * length.
     */
    private static final int[] VULNERABILITY_COLUMN_WIDTHS = {200, 100, 300, 100, 100, 400, 500};
    /**
     * Paired by index with SENSITIVE_DATA_COLUMNS; lengths must match.
     */
    private static final int[] SENSITIVE_DATA_COLUMN_WIDTHS = {200, 100, 300, 100, 100};

    @Override
public void createPartControl(Composite parent) {
    // Any failure while building the UI is sent to Sentry and swallowed, which can leave the view
    // partly built and viewers null.
    try {
        parent.setLayout(new GridLayout(1, false));
        
        // Create tab folder
        tabFolder = new CTabFolder(parent, SWT.BORDER);
        // Fills and grabs both directions so the tabs take the whole view.
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        tabFolder.setLayoutData(gd);
        
        // Create Vulnerabilities tab
        createVulnerabilitiesTab();
        
        // Create Sensitive Data tab
        createSensitiveDataTab();
        
        // Select vulnerabilities tab by default
        tabFolder.setSelection(0);
    } catch (Exception e) {
        Sentry.captureException(e);
    }
}

/**
 * Each viewer is skipped if not yet created or already disposed; disposal is checked again inside
 * the runnable because the view can close before it runs.
 */
public void clearAllData() {
    if (vulnerabilitiesViewer != null && !vulnerabilitiesViewer.getTable().isDisposed()) {
        vulnerabilitiesViewer.getTable().getDisplay().asyncExec(() -> {
            if (!vulnerabilitiesViewer.getTable().isDisposed()) {
                vulnerabilitiesViewer.getTable().removeAll();
            }
        });
    }
    
    if (sensitiveDataViewer != null && !sensitiveDataViewer.getTable().isDisposed()) {
        sensitiveDataViewer.getTable().getDisplay().asyncExec(() -> {
            if (!sensitiveDataViewer.getTable().isDisposed()) {
                sensitiveDataViewer.getTable().removeAll();
            }
        });
    }
}

private void createVulnerabilitiesTab() {
    vulnerabilitiesTab = new CTabItem(tabFolder, SWT.NONE);
    vulnerabilitiesTab.setText("Vulnerabilities");
    
    Composite composite = new Composite(tabFolder, SWT.NONE);
    composite.setLayout(new GridLayout(1, false));
    
    // MULTI allows several selected rows, but the double-click handler uses only the first.
    vulnerabilitiesViewer = new TableViewer(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
    Table table = vulnerabilitiesViewer.getTable();
    table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    
    for (int i = 0; i < VULNERABILITY_COLUMNS.length; i++) {
        // Copy of the loop index captured by the sort lambda, so each header sorts on its own
        // column.
        final int columnIndex = i;
        TableViewerColumn column = new TableViewerColumn(vulnerabilitiesViewer, SWT.NONE);
        TableColumn tableColumn = column.getColumn();
        tableColumn.setText(VULNERABILITY_COLUMNS[i]);
        tableColumn.setWidth(VULNERABILITY_COLUMN_WIDTHS[i]);
        tableColumn.setResizable(true);
        tableColumn.setMoveable(true);
        
        // Add sort listener
        tableColumn.addListener(SWT.Selection, event -> {
            // Sorting works on the table items, not a viewer model: each row's texts are copied
            // into String arrays, sorted and written back as new items.
            Table sortTable = vulnerabilitiesViewer.getTable();
            TableItem[] items = sortTable.getItems();
            List<String[]> currentData = new ArrayList<>();
            for (TableItem item : items) {
                String[] rowData = new String[sortTable.getColumnCount()];
                for (int col = 0; col < sortTable.getColumnCount(); col++) {
                    rowData[col] = item.getText(col);
                }
                currentData.add(rowData);
            }
            
            // Sort the data
            currentData.sort((row1, row2) -> {
                String val1 = row1[columnIndex];
                String val2 = row2[columnIndex];
                
                int result;
                // Severity is ranked by position in low, medium, critical, comparing s2 to s1 so
                // the base order is descending: critical (2) before medium (1) before low (0); any
                // other label gets -1 and sorts last. Matching ignores case and surrounding
                // spaces.
                if (columnIndex == 1) { // Severity column
                    List<String> order = Arrays.asList("low", "medium", "critical");
                    String s1 = val1.toLowerCase().trim();
                    String s2 = val2.toLowerCase().trim();
                    result = Integer.compare(order.indexOf(s2), order.indexOf(s1));
                } else if (columnIndex == 3) { // Start Line column
                    // Start Line sorts as numbers, so "9" comes before "10", while text order
                    // would put "10" first; if either cell is not an integer it falls back to text
                    // order.
                    try {
                        int n1 = Integer.parseInt(val1);
                        int n2 = Integer.parseInt(val2);
                        result = Integer.compare(n1, n2);
                    } catch (NumberFormatException e) {
                        result = val1.compareTo(val2);
                    }
                } else {
                    result = val1.compareTo(val2);
                }
                
                // Reverse if same column is clicked twice
                if (tableColumn == sortTable.getSortColumn()) {
                    return sortTable.getSortDirection() == SWT.DOWN ? result : -result;
                }
                return result;
            });
            
            // Update sort indicator
            if (tableColumn == sortTable.getSortColumn()) {
                sortTable.setSortDirection(sortTable.getSortDirection() == SWT.DOWN ? SWT.UP : SWT.DOWN);
            } else {
                sortTable.setSortColumn(tableColumn);
                sortTable.setSortDirection(SWT.UP);
            }
            
            // Repopulate table with sorted data
            sortTable.removeAll();
            // Items are recreated in sorted order; the sort state lives only in the table's sort
            // column and direction.
            for (String[] row : currentData) {
                TableItem item = new TableItem(sortTable, SWT.NONE);
                item.setText(row);
            }
        });
    }
    
    // Start Line and End Line are parsed as integers, so a non-numeric cell throws
    // NumberFormatException out of this listener.
    vulnerabilitiesViewer.getTable().addListener(SWT.MouseDoubleClick, event -> {
        TableItem[] selection = table.getSelection();
        if (selection != null && selection.length > 0) {
            TableItem item = selection[0];
            String type = item.getText(0);
            String severity = item.getText(1);
            String file = item.getText(2);
            int line = Integer.parseInt(item.getText(3));
            int endLine = Integer.parseInt(item.getText(4));
            // The label passed is "type - severity", built from the first two cells.
            openFileWithMarker(file, line, endLine, type + " - " + severity);
        }
    });
    
    // The composite holding the table becomes the tab's content.
    vulnerabilitiesTab.setControl(composite);
}
    /**
     * Same layout and sorting scheme as the vulnerabilities tab, with a sensitivity ranking and
     * numeric Line and Column columns.
     */
    private void createSensitiveDataTab() {
        sensitiveDataTab = new CTabItem(tabFolder, SWT.NONE);
        sensitiveDataTab.setText("Sensitive Data");
        sensitiveDataTab.setToolTipText(
            "View all sensitive data elements (e.g., PII, PIFI, or PHI) detected in the code, along with their sensitivity levels, number of occurrences, and code snippets for each occurrence. This is not a list of vulnerabilities, so no action is required for any of the detected occurrences."
        );
        Composite composite = new Composite(tabFolder, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        
        sensitiveDataViewer = new TableViewer(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);

        // Label provider texts come from each element's toString; tooltips read "Tooltip for" plus
        // that text, with a 100 ms delay and 5000 ms display time.
        sensitiveDataViewer.setLabelProvider(new ColumnLabelProvider() {
             @Override
            public String getText(Object element) {
                return element.toString();
            }

        @Override
        public String getToolTipText(Object element) {
            return "Tooltip for " + element.toString();
        }
        
        @Override
        public int getToolTipDisplayDelayTime(Object object) {
            return 100; // Delay in ms
        }
        
        @Override
        public int getToolTipTimeDisplayed(Object object) {
            return 5000; // Time to display tooltip in ms
        }
        });

        Table table = sensitiveDataViewer.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        
for (int i = 0; i < SENSITIVE_DATA_COLUMNS.length; i++) {
        final int columnIndex = i;
        TableViewerColumn column = new TableViewerColumn(sensitiveDataViewer, SWT.NONE);
        column.getColumn().setText(SENSITIVE_DATA_COLUMNS[i]);
        column.getColumn().setWidth(SENSITIVE_DATA_COLUMN_WIDTHS[i]);
        column.getColumn().setResizable(true);
        column.getColumn().setMoveable(true);
    // Same sort scheme: copy all cell texts, sort, toggle the indicator, rebuild the items.
    TableColumn tableColumn = column.getColumn();
    tableColumn.addListener(SWT.Selection, event -> {
        Table sortTable = sensitiveDataViewer.getTable();
                TableItem[] items = sortTable.getItems();
                List<String[]> currentData = new ArrayList<>();
                for (TableItem item : items) {
                String[] rowData = new String[sortTable.getColumnCount()];
                for (int col = 0; col < sortTable.getColumnCount(); col++) {
                rowData[col] = item.getText(col);
                }
                currentData.add(rowData);
                }
                
                currentData.sort((row1, row2) -> {
                String val1 = row1[columnIndex];
                String val2 = row2[columnIndex];
                
                int result;
                
                 if (columnIndex == 1) {
                // Sensitivity ranks Critical 3, Medium 2, Low 1, matched case-sensitively after
                // trimming; any other value gets 0. Unlike the severity sort, the base order here
                // is ascending, e.g. Low (1) before Critical (3).
                Map<String, Integer> sensitivityOrder = Map.of(
                "Critical", 3,
                "Medium", 2,
                "Low", 1
                );

                 Integer n1 = sensitivityOrder.getOrDefault(val1.trim(), 0);
                 Integer n2 = sensitivityOrder.getOrDefault(val2.trim(), 0);
                 result = Integer.compare(n1, n2);
                 }

                 else if (columnIndex == 3 || columnIndex == 4) { // Line and Column columns
                 // Line and Column both sort as numbers, falling back to text order if either cell
                 // is not an integer.
                 try {
                 int n1 = Integer.parseInt(val1);
                 int n2 = Integer.parseInt(val2);
                 result = Integer.compare(n1, n2);
                 } catch (NumberFormatException e) {
                 result = val1.compareTo(val2);
                 }
                 }
                 else {
                 result = val1.compareTo(val2);
                 }

   
// if sort direction changes, invert the comparison result
    if (tableColumn == sortTable.getSortColumn()) {
    return sortTable.getSortDirection() == SWT.DOWN ? result : -result;
    }
    // A new sort column uses the base order; the direction is set after sorting.
    return result;
    });

   
    // Same indicator toggle as the vulnerabilities table.
    if (tableColumn == sortTable.getSortColumn()) {
    sortTable.setSortDirection(sortTable.getSortDirection() == SWT.DOWN ? SWT.UP : SWT.DOWN);
    } else {
    sortTable.setSortColumn(tableColumn);
    sortTable.setSortDirection(SWT.UP);
    }
   
    // Rebuild the items in sorted order.
    sortTable.removeAll();
    for (String[] row : currentData) {
    TableItem item = new TableItem(sortTable, SWT.NONE);
    item.setText(row);
    }
});
        }
        
        // Open the file on double-click
        sensitiveDataViewer.getTable().addListener(SWT.MouseDoubleClick, event -> {
            // Only the Line cell is parsed; it is passed as both start and end, so the marker and
            // selection cover a single line. The Column cell is not used.
            TableItem[] selection = table.getSelection();
            if (selection != null && selection.length > 0) {
                TableItem item = selection[0];
                String type = item.getText(0);
                String sensitivity = item.getText(1);
                String file = item.getText(2);
                Integer line = Integer.parseInt(item.getText(3));
                openFileWithMarker(file, line, line, type + " - " + sensitivity);
            }
        });
        
        // The composite holding the table becomes the tab's content.
        sensitiveDataTab.setControl(composite);
    }

/**
 * Resolves filePath in up to three passes and opens it; lineNumber and endLine are 1-based and
 * inclusive, and endLine must not be below lineNumber for any marker to be made.
 */
private void openFileWithMarker(String filePath, Integer lineNumber, Integer endLine, String type) {
    try {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IFile file = null;
        
        // Try to find the file in any open project
        for (IProject project : root.getProjects()) {
            // Closed projects are skipped because their members cannot be resolved.
            if (project.isOpen()) {
                // First try the path as given, relative to the project.
                IResource resource = project.findMember(filePath);
                if (resource instanceof IFile) {
                    file = (IFile) resource;
                    break;
                }
                
                // If not found directly, try progressively shorter path suffixes
                String[] segments = filePath.split("/");
                // For "repo/src/a/B.java" it tries "repo/src/a/B.java", "src/a/B.java",
                // "a/B.java", then "B.java"; the first suffix that is a file in this project wins,
                // before any later project is tried.
                for (int i = 0; i < segments.length; i++) {
                    StringBuilder partialPath = new StringBuilder();
                    for (int j = i; j < segments.length; j++) {
                        if (j > i) {
                            partialPath.append("/");
                        }
                        partialPath.append(segments[j]);
                    }
                    
                    resource = project.findMember(partialPath.toString());
                    if (resource instanceof IFile) {
                        file = (IFile) resource;
                        break;
                    }
                }
                
                // The inner break only leaves the suffix loop; this one stops the project loop.
                if (file != null) {
                    break;
                }
            }
        }
        
        // If still not found, try a broader search
        if (file == null) {
            // Extract just the file name
            String fileName = new Path(filePath).lastSegment();
            
            // Search for any file with this name
            class FileSearcher implements IResourceVisitor {
                /**
                 * Filled in by visit; stays null if no file of that name is met.
                 */
                IFile foundFile = null;
                String targetName;
                
                FileSearcher(String fileName) {
                    this.targetName = fileName;
                }
                
                @Override
                public boolean visit(IResource resource) {
                    // Name matching is exact and case-sensitive; returning false only skips this
                    // resource's members, so traversal goes on through the rest of the project.
                    if (resource instanceof IFile && resource.getName().equals(targetName)) {
                        foundFile = (IFile) resource;
                        return false;
                    }
                    return true;
                }
            }
            
            // One searcher is shared across projects; the loop stops at the first project after
            // which foundFile is set.
            FileSearcher searcher = new FileSearcher(fileName);
            for (IProject project : root.getProjects()) {
                if (project.isOpen()) {
                    project.accept(searcher);
                    if (searcher.foundFile != null) {
                        file = searcher.foundFile;
                        break;
                    }
                }
            }
        }
        
        // A handle can exist for a file missing on disk, so existence is checked before opening.
        if (file != null && file.exists()) {
            // Opens the file in its default editor, or activates an editor already showing it.
            IEditorPart editor = IDE.openEditor(getSite().getPage(), file);
            
            // Markers and selection need document offsets, so they are only made for text editors.
            if (editor instanceof ITextEditor) {
                ITextEditor textEditor = (ITextEditor) editor;
                IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
                
                // All PROBLEM markers on this file, including subtypes, are deleted before new
                // ones are added, so only the latest double-click's markers remain. Document lines
                // are 0-based, hence the minus one.
                try {
                    // Delete old markers
                    file.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
                    
                    // Calculate the overall start and end positions for the editor selection
                    int blockStart = document.getLineOffset(lineNumber - 1);
                    int blockEnd = document.getLineOffset(endLine - 1) + document.getLineLength(endLine - 1);
                    
                    // Create markers for each line in the range
                    for (int i = lineNumber; i <= endLine; i++) {
                        // One error-severity marker per line in the range.
                        IMarker marker = file.createMarker(IMarker.PROBLEM);
                        
                        int lineStart = document.getLineOffset(i - 1);
                        int lineLength = document.getLineLength(i - 1);
                        String lineContent = document.get(lineStart, lineLength).trim();
                        
                        marker.setAttribute(IMarker.LINE_NUMBER, i);
                        marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                        // CHAR_START and CHAR_END span the whole line, delimiter included.
                        marker.setAttribute(IMarker.CHAR_START, lineStart);
                        marker.setAttribute(IMarker.CHAR_END, lineStart + lineLength);
                        // Trimmed source text of the line, stored in a custom attribute.
                        marker.setAttribute("org.eclipse.core.resources.textmarker", lineContent); // Store the line's code
                        marker.setAttribute(IMarker.LOCATION, "line " + i); // Store line number in LOCATION attribute
                        marker.setAttribute(IMarker.PRIORITY, "priority"); // Set priority as "priority"
                    }
                    
                    // Select all lines in the editor
                    textEditor.selectAndReveal(blockStart, blockEnd - blockStart);
                    
                } catch (Exception e) {
                    // Marker or offset failures are only printed; the editor stays open without a
                    // selection.
                    e.printStackTrace();
                }
            }
        } else {
            // Shown when every pass failed to find an existing file.
            MessageDialog.openError(getSite().getShell(), "File Not Found", 
                "Could not find file: " + filePath + "\n\n" +
                "Please make sure the file exists in your workspace and try again.");
        }
    } catch (Exception e) {
        e.printStackTrace();
        // Failures opening the editor or searching projects are printed and reported in a dialog.
        MessageDialog.openError(getSite().getShell(), "Error", "Could not open file: " + e.getMessage());
    }
}

    /**
     * Replaces every row in the vulnerabilities table; nothing happens if the table is not created
     * or disposed. The list is read later on the UI thread, so the caller should not change it
     * after this call.
     */
    public void setVulnerabilities(List<VulnerabilityRow> data) {
        if (vulnerabilitiesViewer == null || vulnerabilitiesViewer.getTable().isDisposed()) return;
        
        vulnerabilitiesViewer.getTable().getDisplay().asyncExec(() -> {
            if (vulnerabilitiesViewer.getTable().isDisposed()) return;
            
            vulnerabilitiesViewer.getTable().removeAll();
            
            for (VulnerabilityRow row : data) {
                TableItem item = new TableItem(vulnerabilitiesViewer.getTable(), SWT.NONE);
                // Cells are filled by position from toArray, which must follow the
                // VULNERABILITY_COLUMNS order since sorting and double-click read cells by index.
                item.setText(row.toArray());
            }
        });
    }

    /**
     * Same replace-all scheme for the sensitive data table; toArray must follow
     * SENSITIVE_DATA_COLUMNS order.
     */
    public void setSensitiveData(List<SensitiveDataRow> data) {
        if (sensitiveDataViewer == null || sensitiveDataViewer.getTable().isDisposed()) return;
        
        sensitiveDataViewer.getTable().getDisplay().asyncExec(() -> {
            if (sensitiveDataViewer.getTable().isDisposed()) return;
            
            sensitiveDataViewer.getTable().removeAll();
            
            for (SensitiveDataRow row : data) {
                TableItem item = new TableItem(sensitiveDataViewer.getTable(), SWT.NONE);
                item.setText(row.toArray());
            }
        });
    }
    
    @Override
    public void setFocus() {
        // Focus goes to the tab folder only while it exists and is not disposed.
        if (tabFolder != null && !tabFolder.isDisposed()) {
            tabFolder.setFocus();
        }
    }
}

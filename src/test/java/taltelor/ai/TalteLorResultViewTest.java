/*
 * Builds the view in a plain Shell, fills both tabs with fixed rows and drains the display queue,
 * since the view applies rows through posted runnables; each test then reads the SWT tables
 * directly. The tables are found by position: the shell's first child is the CTabFolder, and each
 * tab's control is a Composite whose first child is the Table. The tests check cell order,
 * clearing, and sorting by header clicks.
 */
package taltelor.ai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TalteLorResultViewTest {
    private Shell shell;
    private TalteLorResultView view;

    @BeforeEach
    void createView() {
        shell = new Shell(Display.getDefault());
        view = new TalteLorResultView();
        view.createPartControl(shell);
        view.setVulnerabilities(List.of(
            new VulnerabilityRow("Hardcoded Secret", "Medium", "/Demo/A.java", 10, 10, "Password", "Move it."),
            new VulnerabilityRow("SQL Injection", "Low", "/Demo/A.java", 2, 3, "Email Address", "Bind it."),
            new VulnerabilityRow("Sensitive Data Logged", "Critical", "/Demo/A.java", 7, 7, "", "Mask it.")));
        view.setSensitiveData(List.of(
            new SensitiveDataRow("Password", "Critical", "/Demo/A.java", 10, 5),
            new SensitiveDataRow("Email Address", "Low", "/Demo/A.java", 2, 12)));
        // The rows set above reach the tables only once the posted runnables have run.
        runQueue();
    }

    @AfterEach
    void dispose() {
        shell.dispose();
    }

    @Test
    void rowsShowAndClear() {
        assertArrayEquals(new String[] {"SQL Injection", "Low", "/Demo/A.java", "2", "3", "Email Address", "Bind it."},
                cells(table(0), 1));
        assertArrayEquals(new String[] {"Email Address", "Low", "/Demo/A.java", "2", "12"}, cells(table(1), 1));

        // Clearing is posted like the setters, so the queue is drained again before counting.
        view.clearAllData();
        runQueue();
        assertEquals(0, table(0).getItemCount());
        assertEquals(0, table(1).getItemCount());
    }

    @Test
    void headerClickSortsSeverityByRankAndLinesAsNumbers() {
        click(table(0), 1);
        assertEquals(List.of("Critical", "Medium", "Low"), column(table(0), 1));
        click(table(0), 3);
        assertEquals(List.of("2", "7", "10"), column(table(0), 3));
        // A second click on the same column reverses the order and sets the table's sort direction
        // to SWT.DOWN.
        click(table(0), 3);
        assertEquals(List.of("10", "7", "2"), column(table(0), 3));
        assertEquals(SWT.DOWN, table(0).getSortDirection());

        // The rows were set with Critical first, so this click must reorder them.
        click(table(1), 1);
        assertEquals(List.of("Low", "Critical"), column(table(1), 1));
        click(table(1), 3);
        assertEquals(List.of("2", "10"), column(table(1), 3));
    }

    private void runQueue() {
        while (shell.getDisplay().readAndDispatch()) {
            // drain the asyncExec runnables the view posted
        }
    }

    private Table table(int tab) {
        CTabFolder folder = (CTabFolder) shell.getChildren()[0];
        return (Table) ((Composite) folder.getItem(tab).getControl()).getChildren()[0];
    }

    private static void click(Table table, int column) {
        // Firing SWT.Selection on the column runs the view's header listener as a real click
        // would.
        table.getColumn(column).notifyListeners(SWT.Selection, new Event());
    }

    private static String[] cells(Table table, int row) {
        String[] cells = new String[table.getColumnCount()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = table.getItem(row).getText(i);
        }
        return cells;
    }

    private static List<String> column(Table table, int column) {
        return Arrays.stream(table.getItems()).map(item -> item.getText(column)).toList();
    }
}

/*
 * Builds a grid-laid preference page bound to the plugin activator's preference store, with a
 * masked text field for the API key and a checkbox for showing sensitive data elements. Field
 * editors load and save their values in that store under the key constants declared here.
 */
package taltelor.ai;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TalteLorPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    /**
     * Preference store keys; field editors read and write their values under these names.
     */
    public static final String API_KEY = "TALTELOR_API_KEY";
    public static final String SHOW_SENSITIVE = "TALTELOR_SHOW_SENSITIVE";

    public TalteLorPreferencePage() {
        super(GRID);
        // The store must be set before field editors are created, since they load their values
        // from it.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("TalteLor Plugin Settings");
    }

    @Override
    public void createFieldEditors() {
        addField(new PasswordFieldEditor(
            API_KEY, 
            "API Key:", 
            getFieldEditorParent()));
            
        addField(new BooleanFieldEditor(
            SHOW_SENSITIVE,
            "Show sensitive data elements in analysis results",
            getFieldEditorParent()));
    }

    /**
     * Nothing to initialize; the preference store is already set in the constructor.
     */
    @Override
    public void init(IWorkbench workbench) {}
    
    /**
     * A plain string editor whose text control hides what is typed.
     */
    private class PasswordFieldEditor extends StringFieldEditor {
        public PasswordFieldEditor(String name, String labelText, Composite parent) {
            super(name, labelText, parent);
        }
        
        @Override
        protected void doFillIntoGrid(Composite parent, int numColumns) {
            super.doFillIntoGrid(parent, numColumns);
            // Set after super.doFillIntoGrid because the text control is created there; every
            // character shows as '*'.
            getTextControl().setEchoChar('*');
        }
    }
}

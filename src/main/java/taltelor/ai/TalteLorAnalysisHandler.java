/*
 * Runs an analysis of the selected resources in two stages. On the UI thread, execute opens and
 * clears the result view, adapts the selection to workspace resources and reads the preferences. A
 * background job then reads every file under those resources, posts them to the service, builds
 * vulnerability and sensitive-data rows from the answer and hands both lists to the view. The
 * static steps need no workbench, so tests call them directly. A failure in the job is shown in an
 * error dialog posted to the display thread.
 */
package taltelor.ai;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * "Analyze with TalteLor": sends the files under the selection with the user's API key to the
 * analysis service and hands the rows of its answer to TalteLorResultView.
 */
public class TalteLorAnalysisHandler extends AbstractHandler {
    private static final String DEFAULT_URL = "http://localhost:8642/analyze";

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        TalteLorResultView view;
        try {
            // showView opens the view or brings it to the front; the cast requires
            // TalteLorResultView.ID to name a view of that class.
            view = (TalteLorResultView) HandlerUtil.getActiveWorkbenchWindowChecked(event).getActivePage()
                    .showView(TalteLorResultView.ID);
        } catch (PartInitException e) {
            throw new ExecutionException("Could not open the TalteLor view", e);
        }
        // Old rows are cleared before the job runs, so a failed analysis leaves the view empty
        // rather than showing the previous results.
        view.clearAllData();

        List<IResource> resources = new ArrayList<>();
        // Elements that do not adapt to IResource are skipped; if none are left, readFiles gives
        // no files and the service is still asked, with an empty list.
        if (HandlerUtil.getCurrentSelection(event) instanceof IStructuredSelection selection) {
            for (Object element : selection) {
                IResource resource = Adapters.adapt(element, IResource.class);
                if (resource != null) {
                    resources.add(resource);
                }
            }
        }
        // Preferences are read here, on the UI thread, as they were when the command was given.
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        String apiKey = store.getString(TalteLorPreferencePage.API_KEY);
        boolean showSensitive = store.getBoolean(TalteLorPreferencePage.SHOW_SENSITIVE);

        Job.create("Analyze with TalteLor", monitor -> {
            try {
                TalteLorResult result = analyze(readFiles(resources), apiKey);
                List<VulnerabilityRow> vulnerabilities = vulnerabilityRows(result);
                List<SensitiveDataRow> sensitiveData = sensitiveDataRows(result, showSensitive);
                view.setVulnerabilities(vulnerabilities);
                view.setSensitiveData(sensitiveData);
            } catch (Exception e) {
                // Dialogs must be opened on the display thread, so the job posts this one with
                // asyncExec and ends.
                shell.getDisplay().asyncExec(() -> MessageDialog.openError(shell, "TalteLor", e.getMessage()));
            }
        }).schedule();
        return null;
    }

    /** The workspace path and text of every file under the given resources. */
    private static Map<String, String> readFiles(List<IResource> resources) throws CoreException, IOException {
        // Keys are full paths, so a file reached twice, say through a selected folder and a file
        // inside it, is read twice but kept once, at its first position.
        Map<String, String> files = new LinkedHashMap<>();
        for (IResource resource : resources) {
            List<IFile> found = new ArrayList<>();
            // Returning true makes accept descend into every folder; files are gathered first and
            // read after the walk.
            resource.accept(member -> {
                if (member instanceof IFile file) {
                    found.add(file);
                }
                return true;
            });
            for (IFile file : found) {
                try (InputStream in = file.getContents()) {
                    files.put(file.getFullPath().toString(), new String(in.readAllBytes(), file.getCharset()));
                }
            }
        }
        return files;
    }

    /**
     * POSTs the files to the address in the system property taltelor.api.url. The exception's
     * message says whether the key was refused, the service was out of reach or the answer was no
     * result.
     */
    static TalteLorResult analyze(Map<String, String> files, String apiKey) throws Exception {
        List<Map<String, String>> entries = new ArrayList<>();
        files.forEach((path, content) -> entries.add(Map.of("path", path, "content", content)));
        // Read on every call, so a property set at run time, as the handler test does, applies to
        // the next analysis.
        String url = System.getProperty("taltelor.api.url", DEFAULT_URL);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(Map.of("files", entries))))
                .build();
        HttpResponse<String> response;
        try {
            // Only IOException is rewrapped with the address; an InterruptedException from send
            // leaves with its own message.
            response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new Exception("The analysis service at " + url + " could not be reached: " + e, e);
        }
        // Checked before parsing, so a refused key gets the preferences hint instead of the
        // service's body.
        if (response.statusCode() == 401) {
            throw new Exception("The analysis service refused the API key. Set it in Window > Preferences > TalteLor.");
        }
        TalteLorResult result = null;
        try {
            // If this throws JsonParseException, result stays null and the check below reports the
            // status and the raw body.
            result = JsonUtils.deserializeJson(response.body());
        } catch (JsonParseException e) {
            // reported below with the answer itself
        }
        // Any status but 200, or an answer lacking one of the three lists, is refused here, so the
        // row builders can iterate all three without null checks.
        if (response.statusCode() != 200 || result == null || result.getVulnerabilities() == null
                || result.getDataElements() == null || result.getOccurrences() == null) {
            throw new Exception("The analysis service's answer is not a result (HTTP " + response.statusCode()
                    + "): " + response.body());
        }
        return result;
    }

    /**
     * One row per vulnerability, in the answer's order, with start and end lines but not the
     * column. Ids become names joined by a comma and space: email and ssn, with the data elements
     * of JsonUtilsTest, give "Email Address, Social Security Number", and no ids give an empty
     * cell. An id absent from the data elements makes getDataElementName throw, failing the job.
     */
    static List<VulnerabilityRow> vulnerabilityRows(TalteLorResult result) throws Exception {
        List<VulnerabilityRow> rows = new ArrayList<>();
        for (Vulnerability vulnerability : result.getVulnerabilities()) {
            List<String> names = new ArrayList<>();
            for (String id : vulnerability.getDataElementIds()) {
                names.add(JsonUtils.getDataElementName(result.getDataElements(), id));
            }
            CodeSegment segment = vulnerability.getCodeSegment();
            rows.add(new VulnerabilityRow(vulnerability.getType(), vulnerability.getSeverity(), segment.getFile(),
                    segment.getStartLine(), segment.getEndLine(), String.join(", ", names),
                    vulnerability.getRemediation()));
        }
        return rows;
    }

    /** Empty unless the user chose to see sensitive data. */
    static List<SensitiveDataRow> sensitiveDataRows(TalteLorResult result, boolean showSensitive) throws Exception {
        List<SensitiveDataRow> rows = new ArrayList<>();
        if (showSensitive) {
            for (Occurrence occurrence : result.getOccurrences()) {
                CodeSegment segment = occurrence.getCodeSegment();
                // Each row takes the occurrence's start line and column; an unknown id throws as
                // in vulnerabilityRows.
                rows.add(new SensitiveDataRow(
                        JsonUtils.getDataElementName(result.getDataElements(), occurrence.getDataElementId()),
                        occurrence.getSensitivity(), segment.getFile(), segment.getStartLine(), segment.getColumn()));
            }
        }
        return rows;
    }
}

/*
 * Runs analyze and both row builders against AnalysisServiceStub, which is started once for the
 * class on a free local port and accepts only "test-key". Setting taltelor.api.url points analyze
 * at it, so no workbench is needed. The expected rows follow from that server's line rules applied
 * to the two files below, with lines counted from 1.
 */
package taltelor.ai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import taltelor.stub.AnalysisServiceStub;

class TalteLorAnalysisHandlerTest {
    private static HttpServer service;
    private static final Map<String, String> FILES = new LinkedHashMap<>();

    static {
        FILES.put("/Demo/src/Dao.java", String.join("\n",
            "class Dao {",
            "    String password = \"hunter2\";",
            "    ResultSet find(Statement st, String name) throws Exception {",
            "        return st.executeQuery(\"SELECT * FROM users WHERE name = '\"",
            "            + name + \"' AND password = '\" + password + \"'\");",
            "    }",
            "}"));
        FILES.put("/Demo/src/Contact.java", String.join("\n",
            "class Contact {",
            "    void show() {",
            "        System.out.println(\"Write to alice@example.com\");",
            "    }",
            "}"));
    }

    @BeforeAll
    static void startService() throws Exception {
        service = AnalysisServiceStub.start(0, "test-key");
        // Port 0 lets the system pick a free port; the chosen one is read back into the address.
        System.setProperty("taltelor.api.url", "http://127.0.0.1:" + service.getAddress().getPort() + "/analyze");
    }

    @AfterAll
    static void stopService() {
        service.stop(0);
    }

    @Test
    void analysisGivesRowsForBothTabs() throws Exception {
        TalteLorResult result = TalteLorAnalysisHandler.analyze(FILES, "test-key");

        List<VulnerabilityRow> vulnerabilities = TalteLorAnalysisHandler.vulnerabilityRows(result);
        assertEquals(List.of("Hardcoded Secret", "SQL Injection", "Sensitive Data Logged"),
                vulnerabilities.stream().map(row -> row.toArray()[0]).toList());
        assertArrayEquals(new String[] {"SQL Injection", "Critical", "/Demo/src/Dao.java", "4", "5", "Password",
            "Pass the value as a parameter of a PreparedStatement."}, vulnerabilities.get(1).toArray());
        assertEquals("Email Address", vulnerabilities.get(2).toArray()[5]);

        List<SensitiveDataRow> sensitiveData = TalteLorAnalysisHandler.sensitiveDataRows(result, true);
        assertArrayEquals(new String[] {"Email Address", "Low", "/Demo/src/Contact.java", "3", "38"},
                sensitiveData.get(sensitiveData.size() - 1).toArray());
        assertTrue(TalteLorAnalysisHandler.sensitiveDataRows(result, false).isEmpty());
    }

    @Test
    void refusedKeyIsReported() {
        // Any key but test-key gets 401 from the server, which analyze turns into the preferences
        // message.
        Exception refused = assertThrows(Exception.class, () -> TalteLorAnalysisHandler.analyze(FILES, "wrong-key"));
        assertTrue(refused.getMessage().contains("refused the API key"), refused.getMessage());
    }
}

/*
 * Binds four H2-backed DataSources under jdbc/ names once for the class, and wraps the oracle and
 * mssql ones in VendorDataSource so that they report those vendors' product names. Each test logs
 * through ARMLog by its JNDI name, then reads AUDIT_LOG back under the same name with rows(). The
 * tests share these databases across the whole class, so each test uses its own name to keep its
 * rows apart.
 */
package gov.va.med.foundations.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.VendorDataSource;

/**
 * The database logs, each through a DataSource bound under a JNDI name as an application
 * server does.
 */
public class ARMLogDatabaseTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void bind() throws Exception {
        Context jdbc = new InitialContext().createSubcontext("jdbc");
        jdbc.bind("audit", h2("audit"));
        // The ;AUTOCOMMIT=OFF suffix makes this database's connections start without auto-commit,
        // so the close test sees only rows that ARMLog commits.
        jdbc.bind("closed", h2("closed;AUTOCOMMIT=OFF"));
        jdbc.bind("oracle", VendorDataSource.oracle(dir.resolve("oracle").toString()));
        jdbc.bind("mssql", VendorDataSource.mssql(dir.resolve("mssql").toString()));
    }

    private static DataSource h2(String name) {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:" + dir.resolve(name));
        return h2;
    }

    /** Logs three events: the first creates the table, the other two are rows. */
    private static void logThree(String name, String edipn) {
        ARMLog log = new ARMLog(name);
        log.logEvent("1001", "create", "", 1, 1, "N", "");
        // The test passes edipn in so that the SQL Server test can send a 60-character value
        // through the same three calls.
        log.logEvent(edipn, "query", "none", 120, 3, "Y", "all patients");
        log.logEvent("1003", "update", "timeout", 45, 0, "N", "one patient");
        log.close();
    }

    private static List<Map<String, String>> rows(String name, String sql) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Connection conn = ((DataSource) new InitialContext().lookup(name)).getConnection();
             ResultSet result = conn.createStatement().executeQuery(sql)) {
            while (result.next()) {
                Map<String, String> row = new HashMap<>();
                // JDBC columns are one-based, so the loop runs to the count inclusive; H2 reports
                // labels in upper case, which is why the assertions use keys such as CALL_TYPE.
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    row.put(result.getMetaData().getColumnLabel(i), result.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void anyDatabaseStoresGenericRows() throws Exception {
        // The test sets COMPUTERNAME so that SYSTEMID starts with "audithost|", and restores it in
        // finally, clearing it when it was absent because setProperty rejects a null value.
        String saved = System.getProperty("COMPUTERNAME");
        System.setProperty("COMPUTERNAME", "audithost");
        try {
            logThree("jdbc/audit", "1002");
        } finally {
            if (saved == null) {
                System.clearProperty("COMPUTERNAME");
            } else {
                System.setProperty("COMPUTERNAME", saved);
            }
        }

        // ORDER BY CALL_TYPE puts "query" before "update", so index 0 is the second logged event
        // and index 1 is the third.
        List<Map<String, String>> rows = rows("jdbc/audit", "SELECT * FROM AUDIT_LOG ORDER BY CALL_TYPE");
        assertEquals(2, rows.size());
        Map<String, String> query = rows.get(0);
        assertEquals("query", query.get("CALL_TYPE"));
        assertEquals("none", query.get("ERROR_MSG"));
        assertEquals("120", query.get("RESP_TIME"));
        assertEquals("3", query.get("DOC_COUNT"));
        assertEquals("Y", query.get("RESP_CACHED"));
        assertEquals("all patients", query.get("QUERYINFO"));
        assertTrue(query.get("SYSTEMID").startsWith("audithost|"), query.get("SYSTEMID"));
        assertNotNull(query.get("LOG_DATE_TIME"));
        assertEquals("update", rows.get(1).get("CALL_TYPE"));
        assertEquals("timeout", rows.get(1).get("ERROR_MSG"));
    }

    @Test
    public void oracleTakesIdsFromTheSequence() throws Exception {
        logThree("jdbc/oracle", "1002");

        List<Map<String, String>> rows = rows("jdbc/oracle", "SELECT * FROM AUDIT_LOG ORDER BY LOG_ID");
        assertEquals(2, rows.size());
        // The two stored rows are expected to have ids 2 and 3, and all event fields are joined
        // into the single MESSAGE column in the format shown.
        assertEquals("2", rows.get(0).get("LOG_ID"));
        assertEquals("Message: Relay service / edi: 1002 / type: query / msec: 120 / count: 3"
            + " / cached: Y / error: none / query: all patients", rows.get(0).get("MESSAGE"));
        assertEquals("3", rows.get(1).get("LOG_ID"));
        assertTrue(rows.get(1).get("MESSAGE").contains("edi: 1003 / type: update"));
        assertEquals("SYSTEM", rows.get(1).get("USER_ID"));
    }

    @Test
    public void sqlServerCutsValuesAndFillsDefaults() throws Exception {
        // repeat(6) gives a 60-character value, and the stored EDIPN is expected to be its first
        // 50 characters.
        String edipn = "1234567890".repeat(6);
        logThree("jdbc/mssql", edipn);

        List<Map<String, String>> rows = rows("jdbc/mssql", "SELECT * FROM AUDIT_LOG ORDER BY CALLTYPE");
        assertEquals(2, rows.size());
        Map<String, String> query = rows.get(0);
        assertEquals(edipn.substring(0, 50), query.get("EDIPN"));
        assertEquals("120", query.get("MSEC"));
        assertEquals("all patients", query.get("QUERYINFO"));
        // logEvent takes no id or timestamp, yet both columns must come back filled.
        assertNotNull(query.get("AUDIT_ID"));
        assertNotNull(query.get("LOG_DATE_TIME"));
        assertEquals("one patient", rows.get(1).get("QUERYINFO"));
    }

    @Test
    public void unboundNameLogsNothingAndThrowsNothing() {
        // Nothing is bound under this name; the test passes as long as the constructor, logEvent
        // and close throw nothing.
        ARMLog log = new ARMLog("jdbc/missing");
        log.logEvent("1001", "query", "", 1, 1, "N", "");
        log.close();
    }

    @Test
    public void closeCommitsAndLaterEventsWriteNothing() throws Exception {
        ARMLog log = new ARMLog("jdbc/closed");
        // The six-argument logEvent leaves out the query info.
        log.logEvent("1001", "create", "", 1, 1, "N");
        log.logEvent("1002", "query", "", 1, 1, "N");
        log.close();
        // Logging after close, and closing twice, must not throw.
        log.logEvent("1003", "late", "", 1, 1, "N");
        log.close();

        // Only the query row remains: the create call stores no row, close commits the query row,
        // and the late event writes nothing.
        assertEquals(1, rows("jdbc/closed", "SELECT * FROM AUDIT_LOG").size());
    }
}

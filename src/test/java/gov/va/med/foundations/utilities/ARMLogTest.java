/*
 * Checks ARMLog's "text:" and "xml:" outputs, how it picks its data source, and the cleanString
 * and escapeHTML helpers. Each source is a prefix plus a file path, and the tests expect output in
 * a file named by dated(), so they look up that file instead of the path they passed. The text
 * test replays every written line as SQL against an in-memory H2 table to prove the quoting
 * round-trips. The XML test parses each line on its own, so every event must be one complete
 * element. The source-selection tests change the ARMLog.datasource system property and restore it
 * in finally.
 */
package gov.va.med.foundations.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The text and XML logs, the choice of data source, and the string helpers.
 */
public class ARMLogTest {

    /**
     * An instance field, so each test gets a fresh directory and file counts start from zero.
     */
    @TempDir
    Path dir;

    /**
     * Puts today's date as yyyyMMdd between name and extension, so "audit" and ".log" give audit
     * plus eight digits plus .log in folder.
     */
    private static Path dated(Path folder, String name, String ext) {
        return folder.resolve(name + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ext);
    }

    @Test
    public void textLogAppendsOneInsertPerEvent() throws Exception {
        ARMLog log = new ARMLog("text:" + dir.resolve("audit.log"));
        log.logEvent("1234", "query", "none", 120, 3, "Y", "all patients");
        // The apostrophe and double quotes test escaping on replay; the six-argument call omits
        // queryinfo, which comes back as the empty string.
        log.logEvent("5678", "O'Brien", "say \"no\"", 45, 0, "N");

        List<String> lines = Files.readAllLines(dated(dir, "audit", ".log"));
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("INSERT INTO audit_log (log_date_time, call_type, error_msg,"
            + " resp_time, doc_count, resp_cached, queryinfo, systemid) VALUES ('"), lines.get(0));
        // Numbers are written unquoted and strings in single quotes.
        assertTrue(lines.get(0).contains("', 'query', 'none', 120, 3, 'Y', 'all patients', '"), lines.get(0));

        // Each line replays as SQL and gives the values back.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:"); Statement sql = db.createStatement()) {
            // The column order matches the INSERT column list, and log_date_time is plain text
            // here, so any timestamp form replays.
            sql.execute("CREATE TABLE audit_log (log_date_time VARCHAR(40), call_type VARCHAR(255),"
                + " error_msg VARCHAR(255), resp_time INT, doc_count INT, resp_cached VARCHAR(80),"
                + " queryinfo VARCHAR(255), systemid VARCHAR(255))");
            for (String line : lines) {
                sql.execute(line);
            }
            // resp_time = 45 picks out the second event.
            ResultSet rows = sql.executeQuery("SELECT call_type, error_msg, queryinfo FROM audit_log WHERE resp_time = 45");
            assertTrue(rows.next());
            assertEquals("O'Brien", rows.getString(1));
            assertEquals("say \"no\"", rows.getString(2));
            assertEquals("", rows.getString(3));
        }
    }

    @Test
    public void xmlLogWritesOneWellFormedElementPerEvent() throws Exception {
        ARMLog log = new ARMLog("xml:" + dir.resolve("audit.xml"));
        log.logEvent("1234", "query", "none", 120, 3, "Y", "all patients");
        log.logEvent("5678", "O'Brien", "a<b", 45, 0, "N");

        List<String> lines = Files.readAllLines(dated(dir, "audit", ".xml"));
        assertEquals(2, lines.size());
        // Row i holds the attribute values expected on line i, in the order of names; the
        // six-argument event gives an empty queryinfo.
        String[][] expected = {{"query", "none", "120", "3", "Y", "all patients"},
                               {"O'Brien", "a<b", "45", "0", "N", ""}};
        String[] names = {"call_type", "error_msg", "resp_time", "doc_count", "resp_cached", "queryinfo"};
        for (int i = 0; i < 2; i++) {
            // The parser decodes entity escapes, so "a<b" is compared as typed.
            Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(lines.get(i).getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
            assertEquals("audit_log", element.getTagName());
            for (int j = 0; j < names.length; j++) {
                assertEquals(expected[i][j], element.getAttribute(names[j]), names[j]);
            }
            // The timestamp must be 14 digits, a dot, 3 digits, a sign and a 4-digit offset.
            assertTrue(element.getAttribute("log_date_time").matches("\\d{14}\\.\\d{3}[+-]\\d{4}"));
        }
    }

    @Test
    public void sourceComesFromPropertiesSystemPropertyOrClasspath() throws Exception {
        Properties props = new Properties();
        // A source given in Properties is used directly, with no system property involved.
        props.setProperty("ARMLog.datasource", "text:" + dir.resolve("props.log"));
        new ARMLog(props).logEvent("1", "props", "", 1, 1, "N");
        assertEquals(1, Files.readAllLines(dated(dir, "props", ".log")).size());

        String saved = System.getProperty("ARMLog.datasource");
        try {
            System.setProperty("ARMLog.datasource", "text:" + dir.resolve("system.log"));
            new ARMLog().logEvent("1", "system", "", 1, 1, "N");
            assertEquals(1, Files.readAllLines(dated(dir, "system", ".log")).size());

            // With no system property, META-INF/system.properties on the classpath names the file.
            System.clearProperty("ARMLog.datasource");
            // The file is relative to the working directory and is deleted first, so a count of 1
            // proves this call wrote it.
            Path fallback = dated(Paths.get("target"), "fallback", ".log");
            Files.deleteIfExists(fallback);
            new ARMLog().logEvent("1", "fallback", "", 1, 1, "N");
            assertEquals(1, Files.readAllLines(fallback).size());
        } finally {
            if (saved == null) {
                System.clearProperty("ARMLog.datasource");
            } else {
                System.setProperty("ARMLog.datasource", saved);
            }
        }
    }

    @Test
    public void missingOrEmptySourceLogsNothing() throws Exception {
        Path fallback = dated(Paths.get("target"), "fallback", ".log");
        Files.deleteIfExists(fallback);
        // An empty Properties, a null Properties and an empty name must each log nothing, and none
        // of them may reach the classpath fallback file.
        new ARMLog(new Properties()).logEvent("1", "none", "", 1, 1, "N");
        new ARMLog((Properties) null).logEvent("1", "none", "", 1, 1, "N");
        new ARMLog("").logEvent("1", "none", "", 1, 1, "N");
        assertFalse(Files.exists(fallback));
    }

    @Test
    public void cleanStringGivesOneHtmlSafeLine() {
        // Each of < > " & and é becomes a numeric entity (&#60; &#62; &#34; &#38; &#233;), each of
        // \r and \n becomes _, and null becomes "".
        assertEquals("a&#60;b&#62; &#34;c&#34; &#38; &#233;__x", ARMLog.cleanString("a<b> \"c\" & \u00e9\r\nx"));
        assertEquals("", ARMLog.cleanString(null));
        assertEquals("&#60;tag&#62;", ARMLog.escapeHTML("<tag>"));
    }
}

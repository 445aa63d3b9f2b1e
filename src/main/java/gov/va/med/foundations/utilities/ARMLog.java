/*
 * Records audit events (timings, counts, errors and query text) to a sink chosen once at
 * construction from a datasource setting: a daily text file of SQL INSERT statements, a daily file
 * of XML elements, or a database table reached through a JNDI DataSource. The constructors resolve
 * the setting and call init, which sets dbtype and either filename or the pooled connection.
 * logEvent then picks a store method for each call from dbtype. The database writers insert
 * through the single connection held in conn, and when an insert fails they try to create the
 * table (and, for Oracle, the id sequence) so that later calls can succeed. The file writers share
 * a static lock and recompute the dated file name on every write; close commits and releases the
 * connection, and finalize calls it.
 */
package gov.va.med.foundations.utilities;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * DESCRIPTION: A logging format to write auditing information to a table.
 * 
 * A system property of ARMLog.datasource should exist with one of
 * the following values:
 *   text - the log messages are written to a local file
 *   xml  - the log messages are written to a local file in XML format
 *   datasource-name
 * The datasource-name would provide a database table within
 * which the log messages will be recorded. If the table does not
 * exist, it will be created. See the private methods for
 * Oracle and MS SQL Server.
 */
public class ARMLog {
    
    /**
     * Prefix placed before the exception message in the error log entries of init, the store
     * methods and close.
     */
    protected final static String EXCEPTION = "Exception: ";
    
    private final static Logger LOGGER = Logger.getLogger(ARMLog.class.getName());
 
    // needed for multi-threading protections
    private final static Object lock = new Object();
    

    /**
     * Taken from pool in init and reused by every database store call until close sets it to null;
     * null means there is no database sink.
     */
    private Connection conn;
    private DataSource pool;
    /**
     * Sink selector: "text", "xml", the product name from the connection metadata, or empty when
     * logging is disabled; logEvent compares it to choose a writer.
     */
    private String dbtype = "";
    /**
     * Base file path taken from the datasource setting after its prefix; checkRolling inserts the
     * current day into it.
     */
    private String filename = "";
    /**
     * File actually written, recomputed by checkRolling before each write, so a new file starts
     * when the day changes.
     */
    private String filenamedate = "";
   
    /**
     * @param dsource 
     */
    public ARMLog(String dsource) {
        
        // Any failure in init, including the wrapped naming and SQL errors, is logged here and not
        // rethrown, so the object is always built; if no sink was set up it simply records
        // nothing.
        try {
            init(dsource);
        } catch (Exception ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);  
        }
    }
    /**
     * @param props 
     */
    public ARMLog(Properties props) {
        
        String dsource = "";
        
        // A null Properties, or one without the key, leaves dsource empty, which init treats as
        // logging disabled.
        if (props != null && props.containsKey("ARMLog.datasource")) {
            
            dsource = props.getProperty("ARMLog.datasource");
        }
        
        try {
            init(dsource);
        } catch (Exception ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);  
        }    
    }

    /**
     * Looks for the setting in a JVM system property first, then in a classpath resource, and
     * passes whatever it finds (possibly empty) to init.
     */
    public ARMLog() {

        InputStream inputStream = null;
        String dsource = "";
        
        // The resource META-INF/system.properties is read only when the system property is absent
        // or empty; a missing key in it defaults to "".
        try {
               
            // get the system.properties file from the classpath
            if (System.getProperties().containsKey("ARMLog.datasource")) {
                
                dsource = System.getProperties().getProperty("ARMLog.datasource");
            }
            if (dsource == null || dsource.length() == 0) {
                
                if (this.getClass() != null && this.getClass().getClassLoader() != null) {

                    inputStream =
                    this.getClass().getClassLoader().getResourceAsStream("META-INF/system.properties");
                    if (inputStream != null) {
                        Properties props = new Properties();
                        props.load(inputStream); 
                        dsource = props.getProperty("ARMLog.datasource", "");
                    }
                }
            }
            
        } catch (FileNotFoundException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex); 
        } catch (IOException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex); 
        } finally {
            // The resource stream is closed whether or not the load succeeded.
            try {
                
                if (inputStream != null) {
                    
                    inputStream.close();
                }
            } catch (IOException ex) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
            }
        }
        
        // init still runs after a read failure, using whatever dsource was found by then.
        try {
            init(dsource);
        } catch (Exception ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);  
        }    
    }
    /**
     * 
     * @throws Exception 
     */
    private void init(String dsource) throws Exception {
        
        try {
            
            // init is only called from the constructors, so with no setting dbtype stays empty and
            // conn is null, and logEvent finds no sink.
            if (dsource == null || dsource.length() == 0) {
                
                dsource     = "";
                conn        = null;
                pool        = null;
                
            } else {
            
                LOGGER.debug("DSOURCE = " + dsource);
                    
                // One separator character follows the prefix and substring skips it:
                // "text:/logs/audit.log" gives filename "/logs/audit.log", and an "xml" value is
                // cut at 4 in the same way. The value needs at least one character after the
                // prefix, or substring throws and the constructors log the error.
                if (dsource.startsWith("text")) {
                    
                    dbtype = "text";
                    filename = dsource.substring(5);
                    
                }
                else if (dsource.startsWith("xml")) {
                    
                    dbtype = "xml";
                    filename = dsource.substring(4);
                    
                }
                else { 

                    // Any other value is treated as a JNDI name. The connection obtained here is
                    // held for the object's lifetime, and the metadata product name decides which
                    // SQL form logEvent uses.
                    Context env = new InitialContext();
                    pool =(DataSource)env.lookup(dsource);
                    conn = pool.getConnection();
                    if (conn == null) {
                        
                        LOGGER.error("CONN is null.");
                        
                    }
                    else {
                        
                        DatabaseMetaData meta = conn.getMetaData();
                        if (meta != null) {
                            
                            dbtype = meta.getDatabaseProductName();
                            LOGGER.debug("DBTYPE = " + dbtype);
                            
                        }

                    }

                }
            }
            
        } catch (NamingException ex) {
            
            // Naming and SQL failures are logged with their cause, then rethrown as a plain
            // Exception that the constructors catch and log again.
            LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);  
            throw new Exception("Error detected initializing ARMLog");
            
        } catch (SQLException ex) {
            
            LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);  
            throw new Exception("Error detected initializing ARMLog");
            
        }        
    }
    
    /**
     * 
     * 
     * @param edipn
     * @param type
     * @param errorstr
     * @param msec
     * @param count
     * @param cached 
     */
    public void logEvent(String edipn, String type, String errorstr, 
                         long msec, int count, String cached) {
        
        // The short form passes an empty query text, so the record carries "" for queryinfo.
        logEvent(edipn, type, errorstr, 
                         msec, count, cached, "");
    }
    /**
     * 
     * 
     * @param edipn
     * @param type
     * @param errorstr
     * @param msec
     * @param count
     * @param cached 
     * @param queryinfo 
     */
    public void logEvent(String edipn, String type, String errorstr, 
                         long msec, int count, String cached,
                         String queryinfo) {
        
        //**************************************************************************************
        // If the records are being logged to a text (or XML) file, then we will not care about the database type
        //**************************************************************************************
        if ("text".equals(dbtype)) {
          
            storeText(edipn, type, errorstr, msec, count, cached, queryinfo);
        }
        else if ("xml".equals(dbtype)) {
          
            storeXML(edipn, type, errorstr, msec, count, cached, queryinfo);
        }
        //**************************************************************************************
        // If the records are being logged to a database table, we need to do look at it's type
        //**************************************************************************************
        else if (conn != null) {
            
            // Product names are matched without regard to case. Any other non-empty name from a
            // live connection goes to storeGeneric, and a null conn with a non-file dbtype records
            // nothing.
            if ("oracle".equalsIgnoreCase(dbtype)) {
                
                storeOracle(edipn, type, errorstr, msec, count, cached, queryinfo);
            }
            else if ("Microsoft SQL Server".equalsIgnoreCase(dbtype)) {
                
                storeMSSQL(edipn, type, errorstr, msec, count, cached, queryinfo);
            }
            else if (dbtype != null && dbtype.length() > 0) {
                
                storeGeneric(edipn, type, errorstr, msec, count, cached, queryinfo);
            }
        }
    }
    /**
     * 
     * 
     * @param edipn
     * @param type
     * @param errorstr
     * @param msec
     * @param count
     * @param cached
     * @param queryinfo 
     */
    private void storeOracle(String edipn, String type, String errorstr, 
                             long msec, int count, String cached,
                             String queryinfo) {
        
        // The Oracle table keeps all event fields in one MESSAGE text column, so they are joined
        // here as "label: value" pairs separated by " / "; null arguments print as "null".
        String message = "Message: " +
        "Relay service / edi: " + edipn +
                         " / type: " + type + 
                         " / msec: " + Long.toString(msec) + 
                         " / count: " + count + 
                         " / cached: " + cached + 
                         " / error: " + errorstr + 
                         " / query: " + queryinfo;
        
        // The id is fetched before the insert. It is 0 when the sequence returns no row and 1 when
        // the sequence had to be created.
        int nval = getLogNextval();
        
        // insert the audit log record
        final String sql =
          "INSERT INTO audit_log" +
          "(log_id, log_date_time, user_id, item_id_system, item_id_subsystem, message_id, message) "
          + "VALUES (?, current_timestamp, 'SYSTEM', 2030, 2031, 95, ?)";
        
        PreparedStatement statement = null;
        try {
            
            // Only log_id and message vary per call; the timestamp, user and numeric id columns
            // are fixed in the SQL text.
            statement = conn.prepareStatement(sql);
            statement.setInt(1, nval);
            statement.setString(2, message); 
            statement.execute();    

        } catch (SQLException ex)  {
            
            // A failed insert is taken to mean that the table is missing: the statement is closed
            // and CREATE TABLE is tried on the same connection. The event that failed is not
            // inserted again, so only later calls reach the new table; if the table already
            // existed, the create fails and that is just logged.
            LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);  
            
            try {
          
                LOGGER.debug("storeOracle - create table");
                if (statement != null) {
                    statement.close();
                }
                // create the audit log table
                statement = conn.prepareStatement(
                 " CREATE TABLE AUDIT_LOG ( " +
                 "LOG_ID NUMBER(18,0), " +
                 "LOG_DATE_TIME DATE, " +
                 "ITEM_ID_SYSTEM NUMBER(10,0), " +
                 "ITEM_ID_SUBSYSTEM NUMBER(10,0), " +
                 "MESSAGE_ID NUMBER(10,0), " +
                 "MESSAGE VARCHAR2(2000),  " +
                 "REASON VARCHAR2(1000),  " +
                 "USER_ID VARCHAR2(40), " +
                 "CONSTRAINT AUDIT_LOG_PK PRIMARY KEY ( LOG_ID ) )" );
                statement.execute();
                
        } catch (SQLException ex2)  {
            
            LOGGER.error(EXCEPTION + ex2.getLocalizedMessage(), ex2);  

        } 
        } finally {


            // Closes whichever statement is current at this point, either the insert or the
            // create.
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ex) {
                LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);  
            }

        }
    }
    /**
     * 
     * 
     * @param edipn
     * @param type
     * @param errorstr
     * @param msec
     * @param count
     * @param cached
     * @param queryinfo 
     */
    private void storeMSSQL(String edipn, String type, String errorstr, 
                            long msec, int count, String cached,
                            String queryinfo) {

        // insert the audit log record
        final String sql =
          "INSERT INTO audit_log (edipn, calltype, errormsg, msec, count, cached, queryinfo) "
          + "VALUES (?, ?, ?, ?, ?, ?, ?)";
        
        PreparedStatement statement = null;
        
        // Each value is cut to the width of its column in the table created below (50 or 255
        // characters), and null becomes an empty string. For example, a 300-character query text
        // keeps its first 255 characters.
        String ledipn = "";
        if(edipn != null) {
            
            ledipn = edipn;
            if (ledipn.length() > 50) {
                
                ledipn = edipn.substring(0,50);
            }

        }
        
        String lcalltype = "";
        if(type != null) {
            
            lcalltype = type;
            if (lcalltype.length() > 255) {
                
                lcalltype = type.substring(0,255);
            }

        }
        
        String lerrorstr = "";
        if(errorstr != null) {
            
            lerrorstr = errorstr;
            if (lerrorstr.length() > 255) {
                
                lerrorstr = errorstr.substring(0,255);
            }

        }
        
        String lcached = "";
        if(cached != null) {
            
            lcached = cached;
            if (lcached.length() > 50) {
                
                lcached = cached.substring(0,50);
            }

        }
        
        String lqinfo = "";
        if(queryinfo != null) {
            
            lqinfo = queryinfo;
            if (lqinfo.length() > 255) {
                
                lqinfo = queryinfo.substring(0,255);
            }

        }
        try {
            
            // The insert omits AUDIT_ID and LOG_DATE_TIME; the defaults added after CREATE TABLE
            // (newid() and getdate()) fill them in.
            statement = conn.prepareStatement(sql);
            statement.setString(1, ledipn);
            statement.setString(2, lcalltype);
            statement.setString(3, lerrorstr); 
            statement.setLong(4, msec);
            statement.setInt(5, count);
            statement.setString(6, lcached);    
            statement.setString(7, lqinfo);
            statement.execute();   

        } catch (SQLException ex)  {
            
            // As in storeOracle, any insert failure leads to an attempt to create the table, and
            // the current event is not retried.
            LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);  
          
            try {
                
                LOGGER.error("storeMSSQL - create table");
                if (statement != null) {
                    statement.close();
                }
                // create the audit log table
                statement = conn.prepareStatement(
                "CREATE TABLE [dbo].[AUDIT_LOG]("+
                "\t[AUDIT_ID] [uniqueidentifier] ROWGUIDCOL  NOT NULL,"+
                "\t[LOG_DATE_TIME] [datetime] NOT NULL,"+
                "\t[EDIPN] [varchar](50) NULL,"+
                "\t[CALLTYPE] [varchar](255) NULL,"+
                "\t[ERRORMSG] [varchar](255) NULL,"+
                "\t[MSEC] [numeric](18, 0) NULL,"+
                "\t[COUNT] [numeric](18, 0) NULL,"+
                "\t[CACHED] [varchar](50) NULL, CONSTRAINT [PK_AUDIT_LOG2] PRIMARY KEY CLUSTERED ("+
                "\t[AUDIT_ID] ASC"+
                ")WITH (PAD_INDEX = OFF, STATISTICS_NORECOMPUTE = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS = ON, ALLOW_PAGE_LOCKS = ON) ON [PRIMARY]"+
                ") ON [PRIMARY]");
                statement.execute();
                statement.close();
                // The table is built in steps run in order, each statement closed before the next:
                // CREATE TABLE without QUERYINFO, two ALTERs adding the id and timestamp defaults,
                // then an ALTER adding QUERYINFO. If one step fails, the steps after it are
                // skipped and the error is logged; the last statement is closed in finally.
                statement = conn.prepareStatement(
                "ALTER TABLE [dbo].[AUDIT_LOG] ADD  CONSTRAINT [DF_AUDIT_LOG2_AUDIT_ID]  DEFAULT (newid()) FOR [AUDIT_ID]");
                statement.execute();  
                statement.close();
                statement = conn.prepareStatement(
                "ALTER TABLE [dbo].[AUDIT_LOG] ADD  CONSTRAINT [DF_AUDIT_LOG2_LOG_DATE_TIME]  DEFAULT (getdate()) FOR [LOG_DATE_TIME]");
                statement.execute();
                statement.close();
                statement = conn.prepareStatement(
                "ALTER TABLE [dbo].[AUDIT_LOG] ADD [QUERYINFO] [varchar](255) NULL");
                statement.execute();
                
        } catch (SQLException ex2)  {
            
           LOGGER.error(EXCEPTION + ex2.getLocalizedMessage(), ex2);  

        } 
        } finally {


            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ex) {
               LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);
            }

        }
    }
    
    /**
     * 
     * 
     * @return 
     */
    private int getLogNextval() {
      
        // Stays 0 when the query yields no row.
        int rtc = 0;
        
        // fetch the next log id from the sequence
        final String sql =
          "SELECT log_id_seq.nextval from dual";
        
        PreparedStatement statement = null;
        ResultSet resultset = null;
        try {
            
            statement = conn.prepareStatement(sql);
            // Reads the log_id_seq sequence; a failure here is taken to mean the sequence does not
            // exist yet.
            resultset = statement.executeQuery();
            
            if (resultset != null && resultset.next()) {
                
                rtc = resultset.getInt(1);
            }

        } catch (SQLException ex)  {
            
            LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);  
            
            try {
        
                LOGGER.debug("storeOracle - create sequence");
                if (statement != null) {
                    statement.close();
                }
                // The new sequence starts at 2 while this call returns 1, so the id used now and
                // the first nextval never collide: the calls after creation get 1, then 2, 3 and
                // so on.
                statement = conn.prepareStatement(
                "CREATE SEQUENCE LOG_ID_SEQ  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 2 CACHE 20 ORDER  NOCYCLE");
                statement.execute();
                
                rtc = 1;
                
            } catch (SQLException ex2)  {

                LOGGER.error(EXCEPTION + ex2.getLocalizedMessage(), ex2);  
            } 
            
        } finally {


            try {
                if (resultset != null) {
                    resultset.close();
                }
            } catch (SQLException ex) {
                LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);  
            }
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ex) {
                LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);  
            }
        }
        
        return rtc;
    }
    /**
     * 
     * 
     * @param edipn
     * @param type
     * @param errorstr
     * @param msec
     * @param count
     * @param cached
     * @param queryinfo 
     */
    private void storeGeneric(String edipn, String type, String errorstr, 
                             long msec, int count, String cached,
                             String queryinfo) {

        // insert the audit log record
        final String sql =
          "INSERT INTO audit_log"
        + " (log_date_time, call_type, error_msg, resp_time,"
        + " doc_count, resp_cached, queryinfo, systemid)"
        + "VALUES (current_timestamp, ?, ?, ?, ?, ?, ?, ?)";
        
        PreparedStatement statement = null;
        try {

            // Unlike storeMSSQL, values are bound without truncation or null replacement.
            statement = conn.prepareStatement(sql);
            statement.setString(1, type);
            statement.setString(2, errorstr); 
            statement.setLong(3, msec);
            statement.setInt(4, count);
            statement.setString(5, cached); 
            statement.setString(6, queryinfo); 
            // The systemid column gets getId(), the host name and IPv4 addresses of this machine.
            statement.setString(7, getId());
            statement.execute();   

        } catch (SQLException ex)  {
            
            // Same recovery as in the other database writers: on any insert failure a table is
            // created with columns matching this insert, and the failing event is not retried.
            LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex); 
            
            try {
                
                LOGGER.debug("storeGeneric - create table");
                if (statement != null) {
                    statement.close();
                }
            
                // create the audit log table
                statement = conn.prepareStatement(
                 " CREATE TABLE AUDIT_LOG (" +
                 " LOG_DATE_TIME DATE," +
                 " CALL_TYPE VARCHAR(255)," +
                 " ERROR_MSG VARCHAR(255)," +
                 " RESP_TIME NUMBER(10,0)," + 
                 " DOC_COUNT NUMBER(10,0), " +
                 " RESP_CACHED VARCHAR(80)," +
                 " QUERYINFO VARCHAR(255)," +
                 " SYSTEMID VARCHAR(255) )" );
                statement.execute();
            
        } catch (SQLException ex2)  {
            
           LOGGER.error(EXCEPTION + ex2.getLocalizedMessage(), ex2);  
        } 
        } finally {

            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (final SQLException ex) {
                LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);  
            }
        }
    }

    public final void close() {
        
        // if there is an open connection from the pool, then commit it
        boolean commitfailed = false;
        // The commit is needed when the pooled connection is not in auto-commit mode. An exception
        // whose message contains "autocommit" is treated as the auto-commit case and ignored; any
        // other commit failure is only noted in commitfailed and reported, as a suffix, if the
        // close also fails.
        try {
            if (conn != null) {
                conn.commit();
            }
        } catch (SQLException ex) {
            // do nothing if this is an auto-commitable connection exception
            if (ex != null && ex.getLocalizedMessage() != null && 
                ex.getLocalizedMessage().indexOf("autocommit") == -1) {
                
                commitfailed = true;
            }
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException ex) {
            
            if (commitfailed) {
                
                LOGGER.error(EXCEPTION + ex.getLocalizedMessage() +
                    " (commit also failed)", ex);  
            }
            else {
                
                LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);  
            }

        }
       
        // Clearing both fields makes later database logEvent calls do nothing, and a second close,
        // such as the one from finalize, skips the commit and the close.
        conn = null;
        pool = null;
       
    }
    /**
     * 
     * 
     * @param edipn
     * @param type
     * @param errorstr
     * @param msec
     * @param count
     * @param cached
     * @param queryinfo 
     */
    private void storeText(String edipn, String type, String errorstr, 
                           long msec, int count, String cached,
                           String queryinfo) {
                   
        // Builds an INSERT statement as text with the same columns as storeGeneric, using literal
        // values instead of parameters: strings go through fixSQLString and are wrapped in single
        // quotes, and numbers are written bare. For a type of a'b the value written is
        // 'a'||Char(39)||'b'.
        final StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO audit_log");
        sql.append(" (log_date_time, call_type, error_msg, resp_time,");
        sql.append(" doc_count, resp_cached, queryinfo, systemid) VALUES (");
        sql.append('\'' + getCurrentDateTime() + '\'');
        sql.append(", ");
        sql.append('\'' + fixSQLString(type) + '\'');
        sql.append(", ");
        sql.append('\'' + fixSQLString(errorstr) + '\'');
        sql.append(", ");
        sql.append(msec);
        sql.append(", ");
        sql.append(count);
        sql.append(", ");
        sql.append('\'' + fixSQLString(cached) + '\'');
        sql.append(", ");
        sql.append('\'' + fixSQLString(queryinfo) + '\'');
        sql.append(", "); 
        sql.append('\'' + fixSQLString(getId()) + '\''); 
        sql.append(");");
        // Each record ends with the platform line separator, so each statement sits on its own
        // line.
        sql.append(System.getProperty("line.separator"));

        writeLine(sql.toString());
    }    
    /**
     * 
     * 
     * @param edipn
     * @param type
     * @param errorstr
     * @param msec
     * @param count
     * @param cached
     * @param queryinfo 
     */
    private void storeXML(String edipn, String type, String errorstr, 
                          long msec, int count, String cached,
                          String queryinfo) {
                   
        // Writes one self-closing audit_log element per line with every value in double quotes.
        // Strings pass through cleanString, so an error_msg of x<y is written as
        // error_msg="x&#60;y".
        final StringBuffer xml = new StringBuffer();
        xml.append("<audit_log log_date_time=");
        xml.append('"' + getCurrentDateTime() + '"');
        xml.append(" call_type=");
        xml.append('"' + cleanString(type) + '"');
        xml.append(" error_msg=");
        xml.append('"' + cleanString(errorstr) + '"');
        xml.append(" resp_time=");
        xml.append('"' + Long.toString(msec) + '"');
        xml.append(" doc_count=");
        xml.append('"' + Integer.toString(count) + '"');
        xml.append(" resp_cached=");
        xml.append('"' + cleanString(cached) + '"');
        xml.append(" queryinfo=");       
        xml.append('"' + cleanString(queryinfo) + '"');
        xml.append(" />");
        xml.append(System.getProperty("line.separator"));
        
        writeLine(xml.toString());
    }  

    /**
     * Appends one finished record to the current dated file.
     */
    private void writeLine(String line) {
        
        // Runs first so the file name matches the current day; it takes the same lock on its own.
        checkRolling();
        // The lock is static, so writes from every instance in the JVM are serialized and lines
        // written through this class do not interleave within a file.
        synchronized(lock) {

            PrintWriter out = null;
            BufferedWriter bwrite = null;
            FileWriter fwrite = null;

            try {

                // The file is opened in append mode and closed on every call, so no handle is held
                // between events; FileWriter creates the file if it does not exist. If opening
                // fails, the error is logged and the event is dropped.
                fwrite = new FileWriter(filenamedate, true);
                bwrite = new BufferedWriter(fwrite);
                out = new PrintWriter(bwrite);   
                out.print(line);

            } catch (IOException ex) {

                LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);  

            } finally {

                // Closing the PrintWriter also closes the writers it wraps.
                if (out != null) {

                    out.close();
                }

                if(bwrite != null) {

                    try {

                        bwrite.close();
                    } catch (IOException ex) {

                        LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);  
                    }

                }

                if(fwrite != null) {

                    try {

                        fwrite.close();
                    } catch (IOException ex) {

                        LOGGER.error(EXCEPTION + ex.getLocalizedMessage(), ex);  
                    }

                }
            }
        }  
    } 
    /**
     * 
     * @return 
     */
    private String getCurrentDateTime() {
        
        // The pattern gives 14 digits of local date and time, a dot, three digits of milliseconds
        // and then the zone offset, so a value ends in a form such as ".042-0500".
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss.SSSZ");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(cal.getTime());
    }

    /**
     * Recomputes filenamedate from filename and the current day.
     */
    protected void checkRolling() {
        
        synchronized(lock) {
            
            // For example, "/logs/audit.log" becomes "/logs/audit" followed by the yyyyMMdd day
            // and ".log", and a name with no dot gets the day appended at the end. Only the last
            // dot counts, so "a.b.log" keeps "a.b" as the stem.
            Date cdate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String dstr = sdf.format(cdate);
            int dot = filename.lastIndexOf('.');
            if (dot >= 0) {
               
                String name = filename.substring(0,dot);
                String ext  = filename.substring(dot + 1);
                filenamedate = name + dstr + '.' + ext;
            }
            else {
               
                filenamedate = filename + dstr;
            }

        }
    }
    /**
     * 
     * @return 
     */
    private static String getId() {
                
        // Builds an identifier shaped like "name|address|address|": the host name from
        // COMPUTERNAME, or else from HOSTNAME, where a system property overrides the environment
        // variable of the same name, followed by every IPv4 address of the interfaces that pass
        // the filter below.
        final StringBuffer idstring = new StringBuffer();
        String hostname = System.getProperty("COMPUTERNAME", System.getenv().get("COMPUTERNAME"));
        
        if(hostname == null || hostname.length() == 0) {
            
            hostname = System.getProperty("HOSTNAME", System.getenv().get("HOSTNAME"));
        }
        
        if(hostname != null && hostname.length() > 0) {
            
            idstring.append(hostname);
            idstring.append('|');
        }
        
        try {
            
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            
            for(NetworkInterface netint : Collections.list(nets)) {
                
                if(netint.isUp() && !netint.isLoopback() && 
                   !netint.isPointToPoint() && !netint.isVirtual()) {  

                    Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();

                    for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                        
                        if(inetAddress instanceof Inet4Address) {
                          
                            // When no host name was found, the first IPv4 address's host name
                            // takes its place, so the id still starts with a name; getHostName may
                            // perform a reverse lookup.
                            if(idstring.length() == 0) {

                                idstring.append(inetAddress.getHostName());
                                idstring.append('|');
                            }

                            idstring.append(inetAddress.getHostAddress());
                            idstring.append('|');
                        }

                    }
                }
            }
            
        } catch (final SocketException ex) {
            
            // On a SocketException the id keeps whatever was gathered and gets one extra
            // separator. The result can be empty when no name and no qualifying address exist.
            idstring.append('|');
        }
   
        return idstring.toString();
    }
    /**
     * 
     * @param inStr
     * @return 
     */
    protected String fixSQLString(String inStr) {
        
        // Null or empty input returns "".
        final StringBuffer outStr = new StringBuffer();

        if(inStr != null && inStr.length() > 0) {
            
            // Each special character closes the current quoted value and appends a Char() call,
            // all on one line. For example, a'b becomes a'||Char(39)||'b. The caller's
            // surrounding quotes close the last part.
            String chrstring = "'||Char";
            
            // replace special characters with Char() call
            for(int i = 0; i < inStr.length(); i++) {
                
                final char chr = inStr.charAt(i);
                if(chr == '\'') { // apostrophe

                    outStr.append(chrstring);
                    outStr.append("(39)||'");
                }
                else if(chr == '&') { // ampersand

                    outStr.append(chrstring);
                    outStr.append("(38)||'");
                }
                else if(chr == '"') { // quotation mark

                    outStr.append(chrstring);
                    outStr.append("(34)||'");
                } 
                else if(chr == '\\') { // reverse solidus

                    outStr.append(chrstring);
                    outStr.append("(92)||'");
                }
                else if(chr == '\n') { // line feed

                    outStr.append(chrstring);
                    outStr.append("(10)||'");
                }
                else if(chr == '\r') { // carriage return

                    outStr.append(chrstring);
                    outStr.append("(13)||'");
                }
                else {
                    
                    outStr.append(chr);
                }

            }
       } 

       return outStr.toString();
    }   
    
    public static String cleanString(String input) {
        String message = "";
        // Null input becomes "", and line breaks become underscores before escaping, so each XML
        // record stays on a single line.
        if (input != null) {
            message = input;
        }
        return escapeHTML(message.replace('\n', '_').replace('\r', '_'));
    }
    
    public static String escapeHTML(String s) {
        // Single quotes pass through unchanged; storeXML wraps its values in double quotes, which
        // this method does escape.
        StringBuilder out = new StringBuilder(Math.max(16, s.length()));
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Anything above 127, plus the double quote, <, > and &, becomes a decimal character
            // reference: '<' gives "&#60;". The input must not be null.
            if (c > 127 || c == '"' || c == '<' || c == '>' || c == '&') {
                out.append("&#");
                out.append((int) c);
                out.append(';');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    protected void finalize() throws Throwable {
        
        try {
            // Releases the connection if the owner never called close. close can run a second
            // time, because it skips the commit and the close once conn is null.
            close(); 
        }
        finally {
            super.finalize();
        }
    }
}

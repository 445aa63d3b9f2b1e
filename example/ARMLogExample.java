import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.BasicConfigurator;
import org.h2.jdbcx.JdbcDataSource;

import gov.va.med.foundations.utilities.ARMLog;
import standin.VendorDataSource;

/**
 * The application's part: binds the data sources under JNDI names, as an application server
 * does, then logs one event to the source named by the system property ARMLog.datasource.
 *
 * Arguments: edipn type error msec count cached queryinfo
 */
public class ARMLogExample {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();

        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:./target/audit-h2");
        Context jdbc = new InitialContext().createSubcontext("jdbc");
        jdbc.bind("audit", h2);
        jdbc.bind("oracle", VendorDataSource.oracle("./target/audit-oracle"));
        jdbc.bind("mssql", VendorDataSource.mssql("./target/audit-mssql"));

        ARMLog log = new ARMLog();
        log.logEvent(args[0], args[1], args[2], Long.parseLong(args[3]), Integer.parseInt(args[4]),
            args[5], args[6]);
        log.close();
    }
}

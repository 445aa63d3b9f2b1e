/*
 * Stand-in for the Oracle and Microsoft SQL Server database servers, which can't be had here.
 * A DataSource over an H2 database in MODE=Oracle or MODE=MSSQLServer whose connections report
 * the vendor's product name and pass each statement to H2, rewritten in prepareStatement only
 * where H2 can't parse the vendor's SQL. H2 does the storing.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

public final class VendorDataSource implements InvocationHandler {

    private final String product;
    private final Object target;

    private VendorDataSource(String product, Object target) {
        this.product = product;
        this.target = target;
    }

    /** An Oracle server over the H2 database at path (as in jdbc:h2:path). */
    public static DataSource oracle(String path) {
        return create("Oracle", "jdbc:h2:" + path + ";MODE=Oracle");
    }

    /** A SQL Server over the H2 database at path, whose connections work in the dbo schema. */
    public static DataSource mssql(String path) {
        return create("Microsoft SQL Server",
            "jdbc:h2:" + path + ";MODE=MSSQLServer;INIT=CREATE SCHEMA IF NOT EXISTS dbo\\;SET SCHEMA dbo");
    }

    private static DataSource create(String product, String url) {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL(url);
        return (DataSource) wrap(DataSource.class, product, h2);
    }

    private static Object wrap(Class<?> type, String product, Object target) {
        return Proxy.newProxyInstance(VendorDataSource.class.getClassLoader(), new Class<?>[] {type},
            new VendorDataSource(product, target));
    }

    /** Rewrites what H2 can't parse of the vendor's SQL. */
    static String rewrite(String sql) {
        return sql
            // Oracle: a MAXVALUE past H2's BIGINT
            .replaceAll("\\s+MAXVALUE\\s+\\d{19,}", "")
            // SQL Server: options H2 has no use for, then square-bracket quoting
            .replaceAll("\\s*ROWGUIDCOL|\\s*CLUSTERED|\\s*WITH \\(PAD_INDEX[^)]*\\)|\\s*ON \\[PRIMARY\\]", "")
            .replaceAll("[\\[\\]]", "")
            // SQL Server: ADD CONSTRAINT name DEFAULT (expr) FOR col
            .replaceAll("ADD\\s+CONSTRAINT\\s+\\S+\\s+DEFAULT\\s+(\\(.*\\))\\s+FOR\\s+(\\S+)",
                "ALTER COLUMN $2 SET DEFAULT $1");
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("getDatabaseProductName".equals(method.getName())) {
            return product;
        }
        if ("prepareStatement".equals(method.getName())) {
            args[0] = rewrite((String) args[0]);
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
        if (result instanceof Connection) {
            return wrap(Connection.class, product, result);
        }
        if (result instanceof DatabaseMetaData) {
            return wrap(DatabaseMetaData.class, product, result);
        }
        return result;
    }
}

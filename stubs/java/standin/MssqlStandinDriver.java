// Stand-in for SQL Server's JDBC driver, not its code: no SQL Server runs here. For URLs
// jdbc:mssql-standin://host:port/db it opens the PostgreSQL database db and rewrites each T-SQL
// statement of the Sql* classes for PostgreSQL; stubs/mssql-standin.sql gives that database the
// functions, types and views of SQL Server that the statements use. Test classpath only.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MssqlStandinDriver implements Driver {
    private static final String PREFIX = "jdbc:mssql-standin:";
    private static final Pattern CALL = Pattern.compile("\\.(ST[A-Za-z]+)");

    static {
        try {
            DriverManager.registerDriver(new MssqlStandinDriver());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection pg = DriverManager.getConnection("jdbc:postgresql:"
                + url.substring(PREFIX.length()) + "?stringtype=unspecified", info);
        return (Connection) wrap(pg, Connection.class);
    }

    // statements get their SQL rewritten, getTypeInfo answers with SQL Server's types
    private static Object wrap(final Object target, Class<?> type) {
        return Proxy.newProxyInstance(MssqlStandinDriver.class.getClassLoader(),
                new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                if (name.equals("getTypeInfo")) {
                    return ((DatabaseMetaData) target).getConnection().createStatement()
                            .executeQuery("select * from mssql_type_info");
                }
                if (args != null && args[0] instanceof String && (name.startsWith("execute")
                        || name.startsWith("prepare") || name.equals("addBatch"))) {
                    args[0] = rewrite((String) args[0]);
                }
                Object result;
                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (result instanceof Statement && !(result instanceof PreparedStatement)) {
                    return wrap(result, Statement.class);
                }
                if (result instanceof DatabaseMetaData) {
                    return wrap(result, DatabaseMetaData.class);
                }
                return result;
            }
        });
    }

    static String rewrite(String sql) {
        sql = sql.replaceAll("(?i)\\bint\\s+IDENTITY\\s*\\(1,\\s*1\\)", "serial")
                .replace("@@IDENTITY", "lastval()")
                .replaceAll("(?i)\\bas\\s+'(\\w+)'", "as $1")
                .replace("geometry::STGeomFromText(", "STGeomFromText(")
                .replaceAll("\\bGEOMETRY_COLUMNS\\b", "\"GEOMETRY_COLUMNS\"")
                .replaceAll("(?i)\\badd\\s+DEFAULT\\s*\\((.*)\\)\\s+FOR\\s+(\\w+)",
                        "alter column $2 set default $1")
                .replaceAll("(?is)CREATE\\s+SPATIAL\\s+INDEX\\s+(\\w+)\\s+ON\\s+(\\w+)\\s*\\((\\w+)\\).*",
                        "CREATE INDEX $1 ON $2 USING GIST($3)")
                // xmin and xmax are system column names in PostgreSQL (TASK's columns)
                .replace("xmin float", "\"XMIN\" float").replace("xmax float", "\"XMAX\" float");
        // <expr>.STxxx(args) and <expr>.STX -> STxxx(<expr>, args)
        Matcher m = CALL.matcher(sql);
        while (m.find()) {
            int from = m.start();
            if (sql.charAt(from - 1) == ')') {
                from = match(sql, from - 1, -1);
            } else {
                while (from > 0 && (Character.isLetterOrDigit(sql.charAt(from - 1))
                        || sql.charAt(from - 1) == '_' || sql.charAt(from - 1) == '.')) {
                    from--;
                }
            }
            String args = "";
            int end = m.end();
            if (end < sql.length() && sql.charAt(end) == '(') {
                int close = match(sql, end, 1);
                args = sql.substring(end + 1, close).trim();
                end = close + 1;
            }
            sql = sql.substring(0, from) + m.group(1) + "(" + sql.substring(from, m.start())
                    + (args.length() > 0 ? ", " + args : "") + ")" + sql.substring(end);
            m = CALL.matcher(sql);
        }
        return sql;
    }

    // the parenthesis matching the one at i, searching in direction dir
    private static int match(String s, int i, int dir) {
        int depth = 0;
        for (;; i += dir) {
            char c = s.charAt(i);
            if (c == '(') {
                depth += dir;
            } else if (c == ')') {
                depth -= dir;
            }
            if (depth == 0) {
                return i;
            }
        }
    }

    /**
     * Returns no properties, unlike SQL Server's driver, which describes the connection properties
     * it accepts.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    /**
     * Fixed at 1.0 here, whereas SQL Server's driver reports its own release numbers.
     */
    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}

/*
 * Opens a workspace chosen by the argument, then walks one net through its main calls and prints
 * each result. It creates a new net, registers a valve node class with an int caliber field that
 * defaults to 100, and appends two valves. It searches around a point, counts the features,
 * updates one valve, deletes the other and lists what is left. Last it prints the extent and the
 * net's log table in gid order and closes the database connection.
 */
package com.zenbetia.example;

import com.zenbetia.datasource.ConnectionProperty;
import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datasource.PostgreWorkspace;
import com.zenbetia.datasource.SqlWorkspace;
import com.zenbetia.datatable.DataRow;
import com.zenbetia.define.structs.DbMetaField;
import com.zenbetia.define.structs.DbMetaNetFeature;
import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.Feature;
import com.zenbetia.feature.IFeatureClass;
import com.zenbetia.feature.QueryFilter;
import com.zenbetia.geometry.Point;

import java.util.ArrayList;
import java.util.List;

// 示例: java Example postgre|sql, 连接取自系统属性zenbetia.url/user/password
public class Example {
    /**
     * Only "sql" exactly selects SqlWorkspace, and anything else gives PostgreWorkspace; url, user
     * and password come from the zenbetia.* system properties, and the default url depends on the
     * choice.
     */
    public static IWorkspace open(String db) throws EcityException {
        boolean sql = db.equals("sql");
        ConnectionProperty conn = new ConnectionProperty(System.getProperty(
                "zenbetia.url", sql ? "jdbc:mssql-standin://localhost:5432/zenbetia_sql"
                        : "jdbc:postgresql://localhost:5432/zenbetia"),
                System.getProperty("zenbetia.user", "zenbetia"),
                System.getProperty("zenbetia.password", "zenbetia"));
        return sql ? SqlWorkspace.getInstance(conn) : PostgreWorkspace.getInstance(conn);
    }

    public static void main(String[] args) throws Exception {
        // With no argument it uses PostgreSQL.
        String db = args.length > 0 ? args[0] : "postgre";
        IWorkspace ws = open(db);
        // 每次运行一个新管网, PostgreSQL上用小写名
        String net = "demo" + Long.toString(System.currentTimeMillis(), 36);
        ws.getMetaManager().createNet(net, 4326);

        DbMetaNetFeature meta = new DbMetaNetFeature();
        meta.setDname("valve");
        meta.setDalias("阀门");
        // Geometry type 1 puts the class on the net's _nod layer.
        meta.setGeo_type(1);
        List<DbMetaField> fields = new ArrayList<DbMetaField>();
        DbMetaField caliber = new DbMetaField();
        caliber.setName("caliber");
        caliber.setDataTypeName("int");
        // The default is given as text even though the field is int.
        caliber.setDefval("100");
        fields.add(caliber);
        meta.setListField(fields);
        int dno = ws.getMetaManager().addNetFeatureClass(net, meta);
        System.out.println(db + ": net " + net + ", node class valve dno=" + dno);

        IFeatureClass fc = ws.getNetFeatureClass(net, dno);
        long[] gids = new long[2];
        for (int i = 0; i < 2; i++) {
            Feature feature = new Feature();
            feature.setValue("name", "valve" + i);
            // Places valve0 at 120 30 and valve1 at 121 30.
            feature.setGeometry(new Point(120 + i, 30));
            gids[i] = fc.append(feature);
            System.out.println("append valve" + i + " -> gid " + gids[i]);
        }

        QueryFilter filter = new QueryFilter();
        // No where clause, so only the point and distance narrow the search.
        filter.setGeometry(new Point(120.2, 30.1));
        filter.setDistance(0.5);
        print("search within 0.5 of (120.2 30.1)", fc.search(filter));
        System.out.println("count: " + fc.getFeatureCount(null));

        Feature change = new Feature();
        change.setValue("name", "valve1-moved");
        change.setGeometry(new Point(121.5, 30.5));
        // update writes both the new name and the new point of valve1.
        fc.update(gids[1], change);
        // The deleted valve leaves the class, so the next listing shows only valve1.
        fc.delete(gids[0]);
        print("after update of " + gids[1] + " and delete of " + gids[0],
                fc.search(new QueryFilter()));
        System.out.println("extent: " + fc.getExtent().toWkt());

        System.out.println("log " + net + "_log:");
        // Each row is read by column name: operation type, description, class number and feature
        // gid.
        List<DataRow> rows = ws.getDb().executeSql("select opertype,operdesc,dno,dgid from "
                + net + "_log order by gid").getRows();
        for (int i = 0; i < rows.size(); i++) {
            DataRow row = rows.get(i);
            System.out.println("  " + row.getString("opertype") + " " + row.getString("operdesc")
                    + " dno=" + row.getString("dno") + " gid=" + row.getString("dgid"));
        }
        // Closes the connection; the workspace is not used after this.
        ws.getDb().close();
    }

    private static void print(String title, List<Feature> features) {
        System.out.println(title + ": " + features.size() + " feature(s)");
        for (int i = 0; i < features.size(); i++) {
            Feature f = features.get(i);
            // caliber was never set on the features, so it shows the column's default.
            System.out.println("  gid " + f.getStringValue("gid") + " " + f.getStringValue("name")
                    + " caliber=" + f.getStringValue("caliber") + " " + f.getGeometry().toWkt());
        }
    }
}

/*
 * Holds the database jobs shared by the PostgreSQL and SQL subclasses, each of which picks its
 * workspace through db(). Before each test, open() reuses one workspace per db() key from a static
 * table, so every test in a JVM run shares its connection. newName() stamps table and net names
 * with a run prefix and a counter, so each run makes fresh tables and never clashes with earlier
 * ones. The helpers build field definitions, geometry-column records, point layers, features and
 * query filters. The tests use them to drive feature editing and search, the geometry metadata
 * cache, and net creation with its class registration, system fields and edit log.
 */
package com.zenbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datatable.DataRow;
import com.zenbetia.define.map.GEOMETRY_COLUMNS;
import com.zenbetia.define.structs.DbMetaField;
import com.zenbetia.define.structs.DbMetaInfo;
import com.zenbetia.define.structs.DbMetaNetFeature;
import com.zenbetia.example.Example;
import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.Feature;
import com.zenbetia.feature.IFeatureClass;
import com.zenbetia.feature.QueryFilter;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Geometry;
import com.zenbetia.geometry.Point;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

// 两种数据库共同的作业; 名称每次运行不同
public abstract class JobsTest {
    /**
     * Long.toString with radix 36 writes lowercase digits and letters, so every name built from
     * this starts with a letter and stays lowercase.
     */
    protected static final String RUN = "t" + Long.toString(System.currentTimeMillis(), 36);
    /**
     * JUnit makes a new instance for each test, so the workspace cache must be static to live
     * across tests and across both subclasses, keyed by db().
     */
    private static Hashtable<String, IWorkspace> workspaces = new Hashtable<String, IWorkspace>();
    /**
     * Shared by both subclasses, so names stay distinct within one JVM run even when both
     * databases are tested.
     */
    private static int count = 0;
    protected IWorkspace ws;

    /**
     * The key goes to Example.open, where "sql" selects the SQL workspace and any other value the
     * PostgreSQL one.
     */
    protected abstract String db();

    @Before
    public void open() throws Exception {
        // Only the first test for a key opens a workspace; later tests take the cached one.
        ws = workspaces.get(db());
        if (ws == null) {
            ws = Example.open(db());
            workspaces.put(db(), ws);
        }
    }

    protected String newName() {
        // With RUN "tabc", successive calls give "tabc_1", then "tabc_2", and so on.
        return RUN + "_" + (++count);
    }

    /**
     * Precision 0 is used for types that have no length, and a null defval means the field has no
     * default.
     */
    protected static DbMetaField field(String name, String type, int precision, String defval) {
        DbMetaField field = new DbMetaField();
        field.setName(name);
        field.setDataTypeName(type);
        field.setPrecision(precision);
        field.setDefval(defval);
        return field;
    }

    /**
     * Every layer lives in schema public with a 2D column named geom and srid 4326; only the table
     * name and the geometry type code vary.
     */
    protected GEOMETRY_COLUMNS columns(String table, int type) {
        GEOMETRY_COLUMNS columns = new GEOMETRY_COLUMNS();
        columns.f_table_name = table;
        columns.f_table_schema = "public";
        columns.f_geometry_column = "geom";
        columns.coord_dimension = 2;
        columns.srid = 4326;
        columns.type = type;
        return columns;
    }

    // 点图层: name varchar(32), num int
    protected IFeatureClass newLayer() throws Exception {
        String layer = newName();
        // The layer is created and registered through the geometry metadata first, and only then
        // opened by name as a feature class.
        ws.getGeometryMeta().createFeatureClass(columns(layer, 1),
                Arrays.asList(field("name", "varchar", 32, null), field("num", "int", 0, null)));
        return ws.getFeatureClass(layer);
    }

    /**
     * num is always 1, and the test updatePartAttByFilterChangesSelectedRows relies on that when
     * it checks untouched rows; the gid returned by append is passed back so callers can look the
     * feature up.
     */
    protected static long append(IFeatureClass fc, String name, double x, double y) throws Exception {
        Feature f = new Feature();
        f.setValue("name", name);
        f.setValue("num", 1);
        f.setGeometry(new Point(x, y));
        return fc.append(f);
    }

    /**
     * Callers pass null for the where clause or the geometry when they don't need it.
     */
    protected static QueryFilter filter(String where, Geometry g, int rel, double distance) {
        QueryFilter filter = new QueryFilter();
        filter.setWhere(where);
        filter.setGeometry(g);
        filter.setSpatialRel(rel);
        filter.setDistance(distance);
        return filter;
    }

    protected static Feature one(IFeatureClass fc, long gid) throws Exception {
        // Returns null for anything but exactly one hit, so a deleted gid reads as null.
        List<Feature> found = fc.search(filter("gid=" + gid, null, 1, 0));
        return found.size() == 1 ? found.get(0) : null;
    }

    /**
     * Takes the first column of each row as text, in row order; a query without rows gives an
     * empty list.
     */
    protected List<String> column(String sql) throws Exception {
        List<DataRow> rows = ws.getDb().executeSql(sql).getRows();
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < rows.size(); i++) {
            values.add(rows.get(i).getString(0));
        }
        return values;
    }

    @Test
    public void openingCreatesTaskTables() throws Exception {
        for (String table : new String[] { "TASK", "TASKFLOW", "TASKSCRUTINY" }) {
            // "1>2" is never true, so each count is "0" whenever the table exists, and the query
            // throws if opening the workspace did not create it.
            assertEquals("0", column("select count(*) from " + table + " where 1>2").get(0));
        }
    }

    @Test
    public void appendAndSearchReadBack() throws Exception {
        IFeatureClass fc = newLayer();
        // The quote in the name checks that the value is escaped on both the insert and the read.
        long gid = append(fc, "a'b", 1.5, 2);
        // Gids are expected to grow with each append.
        assertTrue(append(fc, "c", 3, 3) > gid);
        Feature f = one(fc, gid);
        assertEquals("a'b", f.getStringValue("name"));
        assertEquals("POINT(1.5 2.0)", f.getGeometry().toWkt());
        // A feature just read back carries no pending attribute changes.
        assertTrue(f.updateAtts.isEmpty());
    }

    @Test
    public void updatesChangeOnlyWhatTheyName() throws Exception {
        IFeatureClass fc = newLayer();
        long gid = append(fc, "a", 1, 1);
        Feature f = new Feature();
        f.setValue("name", "b");
        f.setGeometry(new Point(2, 2));
        // updateAtt writes only attributes, so the name turns to b while the point stays at 1 1.
        fc.updateAtt(gid, f);
        assertEquals("b POINT(1.0 1.0)", one(fc, gid).getStringValue("name") + " " + one(fc, gid).getGeometry().toWkt());
        f.setValue("name", "c");
        // updateGeometry writes only the geometry: the point moves to 2 2 but the name stays b,
        // though the feature now says c.
        fc.updateGeometry(gid, f);
        assertEquals("b POINT(2.0 2.0)", one(fc, gid).getStringValue("name") + " " + one(fc, gid).getGeometry().toWkt());
        f.setGeometry(new Point(3, 3));
        // update writes both, giving c and 3 3.
        fc.update(gid, f);
        assertEquals("c POINT(3.0 3.0)", one(fc, gid).getStringValue("name") + " " + one(fc, gid).getGeometry().toWkt());
    }

    @Test
    public void deleteRemovesOnlyThatFeature() throws Exception {
        IFeatureClass fc = newLayer();
        long gid = append(fc, "a", 1, 1);
        append(fc, "b", 2, 2);
        fc.delete(gid);
        assertNull(one(fc, gid));
        // Two appended, one deleted, and a null filter counts everything, leaving 1.
        assertEquals(1, fc.getFeatureCount(null));
    }

    @Test
    public void whereAndSpatialRelationNarrow() throws Exception {
        IFeatureClass fc = newLayer();
        long a = append(fc, "a", 1, 1);
        append(fc, "b", 5, 5);
        long c = append(fc, "c", 1.2, 1.2);
        Envelope box = new Envelope();
        box.xmin = box.ymin = 0;
        box.xmax = box.ymax = 2;
        // With rel 1 the 0..2 box selects a at 1 1 and c at 1.2 1.2 but not b at 5 5, in gid
        // order; queryIds returns ints, hence the casts.
        assertEquals(Arrays.asList((int) a, (int) c), fc.queryIds(filter(null, box, 1, 0)));
        // The where clause keeps b and c, and rel 6 with the box leaves only c.
        assertEquals(1, fc.getFeatureCount(filter("name='b' or name='c'", box, 6, 0)));
        // rel 2 with the same box finds nothing.
        assertEquals(0, fc.getFeatureCount(filter(null, box, 2, 0)));
        assertEquals(3, fc.getFeatureCount(filter(null, new Point(3, 3), 1, 2.5)));
        // a lies at the point and c about 0.28 away, both within 0.5; the where clause drops a,
        // leaving c.
        assertEquals("c", fc.search(filter("name<>'a'", new Point(1, 1), 1, 0.5)).get(0).getStringValue("name"));
    }

    @Test
    public void updatePartAttByFilterChangesSelectedRows() throws Exception {
        IFeatureClass fc = newLayer();
        long a = append(fc, "a", 1, 1);
        long b = append(fc, "b", 5, 5);
        // Fields and values pair by position, so num gets 7 and name gets x, and only the row the
        // filter matches is changed.
        fc.updatePartAttByFilter(Arrays.asList("num", "name"), Arrays.<Object>asList(7, "x"),
                filter("name='b'", null, 1, 0));
        assertEquals("1 a", one(fc, a).getStringValue("num") + " " + one(fc, a).getStringValue("name"));
        assertEquals("7 x", one(fc, b).getStringValue("num") + " " + one(fc, b).getStringValue("name"));
        // 数值字段的非数值文本不按表达式计算
        try {
            fc.updatePartAttByFilter(Arrays.asList("num"), Arrays.<Object>asList("12-3"), filter("name='x'", null, 1, 0));
            fail();
        } catch (EcityException e) {
            // The failed call must leave the row as it was, so num is still 7.
            assertEquals("7", one(fc, b).getStringValue("num"));
        }
    }

    @Test
    public void extentCoversAllFeatures() throws Exception {
        IFeatureClass fc = newLayer();
        append(fc, "a", 1, 2);
        append(fc, "b", 5, 7);
        Envelope env = fc.getExtent();
        // The extent of points 1 2 and 5 7 comes back as a closed ring from the low corner, with
        // the layer's srid 4326.
        assertEquals("POLYGON((1.0 2.0,5.0 2.0,5.0 7.0,1.0 7.0,1.0 2.0)) 4326",
                env.toWkt() + " " + env.spatialReference.wkid);
    }

    @Test
    public void geometryMetaKnowsEachLayer() throws Exception {
        String layer = newName();
        // A layer with no attribute fields, geometry type 3.
        ws.getGeometryMeta().createFeatureClass(columns(layer, 3), new ArrayList<DbMetaField>());
        assertEquals(3, ws.getGeometryMeta().getGeometryType(layer));
        assertEquals(4326, ws.getGeometryMeta().getSrid(layer));
        boolean listed = false;
        for (GEOMETRY_COLUMNS c : ws.getGeometryMeta().getGeometryMeta()) {
            // The layer counts as listed if any entry carries its table name.
            listed |= c.f_table_name.equals(layer);
        }
        assertTrue(listed);
    }

    @Test
    public void geometryMetaLoadsAgainAfterAFailedOrNoLoad() throws Exception {
        String layer = newName();
        ws.getGeometryMeta().createFeatureClass(columns(layer, 4), new ArrayList<DbMetaField>());
        Field cache = null;
        // Finds the Hashtable-typed field declared on the geometry metadata class, taking the last
        // one if there are several.
        for (Field f : ws.getGeometryMeta().getClass().getDeclaredFields()) {
            if (f.getType() == Hashtable.class) {
                cache = f;
            }
        }
        cache.setAccessible(true);
        // Field.set with a null target works only on a static field; an empty table stands for a
        // failed load, and the lookup must still find type 4.
        cache.set(null, new Hashtable<String, GEOMETRY_COLUMNS>()); // 加载失败后
        assertEquals(4, ws.getGeometryMeta().getGeometryType(layer));
        // null stands for a cache never loaded; a layer created afterwards must still be found.
        cache.set(null, null); // 尚未加载
        String other = newName();
        ws.getGeometryMeta().createFeatureClass(columns(other, 1), new ArrayList<DbMetaField>());
        assertEquals(1, ws.getGeometryMeta().getGeometryType(other));
    }

    @Test
    public void markerFeatureClassIsCreatedAndRegistered() throws Exception {
        String layer = newName();
        GEOMETRY_COLUMNS columns = columns(layer, 1);
        // A srid other than the helper's 4326 shows that the marker class keeps the caller's srid.
        columns.srid = 3857;
        assertTrue(ws.getGeometryMeta().insertMarkerFeatureClass(columns));
        // The table exists and starts empty.
        assertEquals(Arrays.asList("0"), column("select count(*) from " + layer));
        assertEquals(3857, ws.getGeometryMeta().getSrid(layer));
        // The marker table has these six columns in this order, whatever attributes the caller
        // might want.
        assertEquals(Arrays.asList("gid", "name", "geom", "remark", "addtime", "username"),
                column("select column_name from information_schema.columns where table_name='"
                        + layer + "' order by ordinal_position"));
    }

    // 管网: 注册一个类, 返回其dno
    protected int addClass(String net, String dname, int geoType, DbMetaField... fields) throws Exception {
        // dname also serves as the alias, and the fields are copied into an ArrayList because
        // Arrays.asList gives a fixed-size list.
        DbMetaNetFeature meta = new DbMetaNetFeature();
        meta.setDname(dname);
        meta.setDalias(dname);
        meta.setGeo_type(geoType);
        meta.setListField(new ArrayList<DbMetaField>(Arrays.asList(fields)));
        return ws.getMetaManager().addNetFeatureClass(net, meta);
    }

    protected String newNet() throws Exception {
        String net = newName();
        // Makes the net's tables and layers with srid 4326.
        ws.getMetaManager().createNet(net, 4326);
        return net;
    }

    @Test
    public void createNetMakesLayersAndTables() throws Exception {
        String net = newNet();
        // All nine tables must exist and start empty.
        for (String t : new String[] { "_nod", "_lin", "_M_MT", "_M_MT_FLD", "_log", "_nod_del",
                "_lin_del", "_nod_old", "_lin_old" }) {
            assertEquals("0", column("select count(*) from " + net + t).get(0));
        }
        // The line layer is registered with geometry type 3.
        assertEquals(3, ws.getGeometryMeta().getGeometryType(net + "_lin"));
        // The query succeeds only if the deleted-lines table has the stnod column.
        assertTrue(column("select stnod from " + net + "_lin_del").isEmpty());
    }

    @Test
    public void netFeatureClassesAreRegisteredWithTheirFields() throws Exception {
        String net = newNet();
        // The quote in dname checks escaping, and caliber carries the default dn100.
        int valve = addClass(net, "gate's valve", 1, field("caliber", "varchar", 16, "dn100"));
        int pipe = addClass(net, "pipe", 3);
        DbMetaNetFeature meta = ws.getMetaManager().getNetFeatureMeta(net, valve);
        // A class of geometry type 1 lands on the net's _nod layer.
        assertEquals(net + "_nod gate's valve 1", meta.getLayername() + " " + meta.getDname() + " " + meta.getGeo_type());
        // The caller's field is expected last in the stored field list.
        DbMetaField last = meta.getListField().get(meta.getListField().size() - 1);
        assertEquals("caliber dn100", last.getName() + " " + last.getDefval());
        DbMetaInfo info = ws.getMetaManager().getDbMeta(net);
        assertEquals(2, info.getListFeature().size());
        // The second class, with geometry type 3, lands on the _lin layer and keeps the dno
        // addClass returned.
        assertEquals(net + "_lin", info.getListFeature().get(1).getLayername());
        assertEquals(pipe, info.getListFeature().get(1).getDno());
        ws.getNetManager(net);
        // 字段默认值在图层上生效
        ws.getDb().executeSqlNoQuery("insert into " + net + "_nod (name) values ('x')");
        assertEquals(Arrays.asList("dn100"), column("select caliber from " + net + "_nod"));
        // 无效字段名不登记
        try {
            // A field name with a space is rejected, and the check after shows no field row was
            // stored.
            addClass(net, "meter", 1, field("pipe size", "int", 0, null));
            fail();
        } catch (EcityException e) {
            assertEquals(Arrays.asList("0"), column("select count(*) from " + net + "_M_MT_FLD where name='pipe size'"));
        }
    }

    @Test
    public void netEditsFillSystemFieldsAndLog() throws Exception {
        String net = newNet();
        int dno = addClass(net, "pipe", 3);
        IFeatureClass fc = ws.getNetFeatureClass(net, dno);
        Feature f = new Feature();
        f.setGeometry(Geometry.fromWkt("LINESTRING(0 0,1 1)"));
        // Only a geometry is given, and append must fill the system fields itself.
        long gid = fc.append(f);
        Feature saved = one(fc, gid);
        assertEquals(String.valueOf(dno), saved.getStringValue("dno"));
        // The guid is 36 characters long, the length of a textual UUID.
        assertEquals(36, saved.getStringValue("guid").length());
        // crttime is set on append, while modtime stays null until the first edit.
        assertTrue(saved.getValue("crttime") != null && saved.getValue("modtime") == null);
        f = new Feature();
        f.setValue("bz", "x");
        fc.updateAtt(gid, f);
        assertTrue(one(fc, gid).getValue("modtime") != null);
        fc.update(gid, f);
        // Once stnod is set, update is logged with opertype 3 rather than 2.
        f.setValue("stnod", 4);
        fc.update(gid, f);
        f.setGeometry(Geometry.fromWkt("LINESTRING(0 0,2 2)"));
        fc.updateGeometry(gid, f);
        // The quote in the description checks that appendLog escapes it.
        ws.getLogManager(net).appendLog(9, "it's", dno, gid);
        // Log rows in gid order follow the calls above: append 0, updateAtt 2, update 2, update
        // with stnod 3, updateGeometry 2, then the manual entry 9.
        assertEquals(Arrays.asList("0 添加", "2 修改att", "2 修改", "3 修改topo", "2 修改geometry", "9 it's"),
                column("select opertype||' '||operdesc from " + net + "_log where dgid=" + gid
                        + " and dno=" + dno + " order by gid"));
    }

    @Test
    public void netDeleteKeepsTheFeatureInDel() throws Exception {
        String net = newNet();
        int dno = addClass(net, "valve", 1);
        IFeatureClass fc = ws.getNetFeatureClass(net, dno);
        Feature f = new Feature();
        f.setValue("name", "v");
        f.setGeometry(new Point(1, 1));
        long gid = fc.append(f);
        // The row disappears from the class but is kept in _nod_del with modtime set, and the
        // delete is logged as opertype 1.
        fc.delete(gid);
        assertNull(one(fc, gid));
        assertEquals(Arrays.asList("v 1"), column("select name||' '||count(modtime) from " + net
                + "_nod_del where gid=" + gid + " group by name"));
        assertEquals(Arrays.asList("删除"), column("select operdesc from " + net + "_log where opertype=1"));
    }

    @Test
    public void netClassesSeeOnlyTheirOwnDno() throws Exception {
        String net = newNet();
        IFeatureClass valves = ws.getNetFeatureClass(net, addClass(net, "valve", 1));
        IFeatureClass hydrants = ws.getNetFeatureClass(net, addClass(net, "hydrant", 1));
        // Valves get two rows and hydrants one, all with the same name and point in the shared
        // _nod table.
        for (IFeatureClass fc : Arrays.asList(valves, hydrants, valves)) {
            Feature f = new Feature();
            f.setValue("name", "n");
            f.setGeometry(new Point(1, 1));
            fc.append(f);
        }
        String or = "name='n' or name='m'";
        // Though all three rows match the where clause and the point, each class sees only rows
        // with its own dno.
        assertEquals(2, valves.search(filter(or, new Point(1, 1), 1, 0)).size());
        // An empty filter returns every feature of the class, here just the one hydrant.
        assertEquals(1, hydrants.search(new QueryFilter()).size());
        assertEquals(1, hydrants.queryIds(filter(or, null, 1, 0)).size());
        assertEquals(1, hydrants.getFeatureCount(null));
        hydrants.updatePartAttByFilter(Arrays.asList("bz"), Arrays.<Object>asList("h"), filter(or, null, 1, 0));
        // Only the hydrant row gets bz h.
        assertEquals(Arrays.asList("1"), column("select count(*) from " + net + "_nod where bz='h'"));
    }
}

/*
 * Runs the shared jobs against the workspace that Example.open returns for "sql", then covers what
 * only the SQL side offers. SqlGeometryMeta is tested inserting, updating and deleting
 * GEOMETRY_COLUMNS rows and building a spatial index. The table class is checked to take column
 * defaults from MT_Att_Field. The attachment manager is tried in two storage modes: with mode 1
 * the data goes into a table, and with mode 2 it goes to a file in a directory while the table
 * keeps only the file name.
 */
package com.zenbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenbetia.datasource.SqlWorkspace;
import com.zenbetia.define.map.GEOMETRY_COLUMNS;
import com.zenbetia.define.server.option.AttachmentOption;
import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.IAttachmentMng;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometrymeta.SqlGeometryMeta;
import com.zenbetia.table.ITableClass;
import com.zenbetia.table.Record;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

// 经由stubs/的SQL Server替身
public class SqlTest extends JobsTest {
    /**
     * "sql" is the one key that makes Example.open return SqlWorkspace.
     */
    protected String db() {
        return "sql";
    }

    @Test
    public void createFeatureClassRejectsUnknownType() throws Exception {
        try {
            // An unknown data type name fails the whole call with this message.
            ws.getGeometryMeta().createFeatureClass(columns(newName(), 1),
                    Arrays.asList(field("x", "nosuchtype", 0, null)));
            fail();
        } catch (EcityException e) {
            assertEquals("类型不存在!", e.getMessage());
        }
    }

    @Test
    public void geometryMetaRowsAreInsertedUpdatedDeleted() throws Exception {
        SqlGeometryMeta meta = (SqlGeometryMeta) ws.getGeometryMeta();
        String layer = newName();
        GEOMETRY_COLUMNS columns = columns(layer, 1);
        meta.insertAGeometryMeta(columns);
        // The same table name is rewritten with a new type and srid; the stored type comes back as
        // the text POLYGON, while getGeometryType returns 6.
        columns.type = 6;
        columns.srid = 3857;
        meta.updateAGeometryMeta(columns);
        assertEquals(Arrays.asList("3857 POLYGON"), column("select srid||' '||type from GEOMETRY_COLUMNS where f_table_name='" + layer + "'"));
        assertEquals(6, meta.getGeometryType(layer));
        meta.deleteAGeometryMeta(layer);
        assertEquals(Arrays.asList("0"), column("select count(*) from GEOMETRY_COLUMNS where f_table_name='" + layer + "'"));
    }

    @Test
    public void spatialIndexIsCreated() throws Exception {
        String layer = newName();
        // The name field defaults to n, checked after the index is built.
        ws.getGeometryMeta().createFeatureClass(columns(layer, 1), Arrays.asList(field("name", "varchar", 0, "n")));
        Envelope extent = new Envelope();
        // Only xmax and ymax are set, to 10, as the index bounds.
        extent.xmax = extent.ymax = 10;
        ((SqlGeometryMeta) ws.getGeometryMeta()).createSpatialIndex(layer, "geom", layer + "_sidx", extent);
        // The index must exist under the given name, and its access method must read as gist.
        assertEquals(Arrays.asList("gist"), column("select am.amname from pg_class c join pg_am am on am.oid=c.relam where c.relname='" + layer + "_sidx'"));
        // The insert gives only geom, so name must take its default n.
        ws.getDb().executeSqlNoQuery("insert into " + layer + " (geom) values (geometry::STGeomFromText('POINT(1 1)',4326))");
        assertEquals(Arrays.asList("n"), column("select name from " + layer));
    }

    @Test
    public void tableClassAppendTakesDefaultsFromMeta() throws Exception {
        String table = newName();
        // The table is made by plain SQL with an identity gid rather than through
        // createFeatureClass.
        ws.getDb().executeSqlNoQuery("create table " + table + " (gid int IDENTITY(1,1), name varchar(32), num int)");
        ITableClass tc = ((SqlWorkspace) ws).getTableClass(table);
        // The default row is added after getTableClass, and append is still expected to apply it.
        ws.getDb().executeSqlNoQuery("insert into MT_Att_Field (tablename,name,defval) values ('" + table + "','num','5')");
        Record r = new Record();
        // The key is uppercase while the column is lowercase.
        r.setValue("NAME", "a");
        long gid = tc.append(r);
        assertTrue(gid > 0);
        // name comes from the record and num from the default 5.
        assertEquals(Arrays.asList("a 5"), column("select name||' '||num from " + table + " where gid=" + gid));
    }

    /**
     * size 3 matches the three-byte payload used below, and filename may carry a directory.
     */
    private static AttachmentOption option(String filename, int dbType) {
        AttachmentOption option = new AttachmentOption();
        option.filename = filename;
        option.name = "photo";
        option.size = 3;
        option.enumAttachmentDbType = dbType;
        return option;
    }

    @Test
    public void attachmentStoredInTable() throws Exception {
        IAttachmentMng mng = ws.getAttachmentManager(newName(), "/tmp", "");
        int id = mng.addAttachment(option("/x/p.jpg", 1), new byte[] { 1, 2, 3 });
        // Ids from the same manager come one after another.
        assertEquals(id + 1, mng.addAttachment(option("p.jpg", 1), new byte[] { 4 }));
        try {
            // In table mode, null data is refused with this message.
            mng.addAttachment(option("p.jpg", 1), null);
            fail();
        } catch (EcityException e) {
            assertEquals("param enumAttachmentDbType must is file!", e.getMessage());
        }
    }

    @Test
    public void attachmentStoredAsFile() throws Exception {
        File dir = Files.createTempDirectory("att").toFile();
        // The layer id stays below 1000000 and names the ATTACHMENT_ table.
        int layerId = (int) (System.currentTimeMillis() % 1000000);
        IAttachmentMng mng = ws.getAttachmentManager(layerId, dir.getPath(), "");
        int id = mng.addAttachment(option("/x/p.jpg", 2), new byte[] { 1, 2, 3 });
        // The file is written under the given directory with only the base name of "/x/p.jpg",
        // holding all 3 bytes.
        assertEquals(3, new File(dir, "p.jpg").length());
        // The table row keeps the file name and no data, so count(data) is 0.
        assertEquals(Arrays.asList("p.jpg 0"), column("select filename||' '||count(data) from ATTACHMENT_" + layerId
                + " where gid=" + id + " group by filename"));
    }
}

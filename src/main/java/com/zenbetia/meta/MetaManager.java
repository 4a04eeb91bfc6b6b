/*
 * Creates and reads the metadata of a pipe network. createNet builds a node layer and a line layer
 * with fixed system fields. It then builds the registration tables _M_MT and _M_MT_FLD, a log
 * table, and _del and _old copies of both layers. addNetFeatureClass registers a feature class,
 * records its fields and adds them to the layer; getNetFeatureMeta and getDbMeta read
 * registrations back. Every table goes through createTable, which skips tables that already answer
 * a probe query, so these calls can be repeated.
 */
package com.zenbetia.meta;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datatable.DataRow;
import com.zenbetia.datatable.DataTable;
import com.zenbetia.db.IECityDb;
import com.zenbetia.define.map.GEOMETRY_COLUMNS;
import com.zenbetia.define.structs.DbMetaField;
import com.zenbetia.define.structs.DbMetaInfo;
import com.zenbetia.define.structs.DbMetaNetFeature;
import com.zenbetia.exception.EcityException;

import java.util.ArrayList;
import java.util.List;

// 管网元数据管理, 钩子为PostgreSQL版本, SqlMetaManager重写
public class MetaManager implements IMetaManager {
    protected IWorkspace workspace;
    protected IECityDb objDb;

    public MetaManager(IWorkspace workspace, IECityDb objDb) {
        this.workspace = workspace;
        this.objDb = objDb;
    }

    public void init() throws EcityException {
        init(true);
    }

    public void init(boolean check) throws EcityException {
        // init() passes true; init(false) skips the task tables entirely.
        if (check) {
            // 任务表建不成只打印, 工作空间照常打开
            try {
                checkAndCreateTaskTable();
            } catch (EcityException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private boolean existsTable(String tablename) {
        // Any exception from the probe, not only a missing table, is reported as false.
        try {
            objDb.executeSql("select count(*) from " + tablename + " where 1>2");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 节点图层<net>_nod, 管线图层<net>_lin, 及其元数据表
    public void createNet(String net, int srid) throws EcityException {
        // geoType takes 1 then 3: 1 is the node layer and 3 the line layer. A layer that already
        // exists is left as it is, even if its columns differ.
        for (int geoType = 1; geoType <= 3; geoType += 2) {
            GEOMETRY_COLUMNS columns = new GEOMETRY_COLUMNS();
            columns.f_table_name = getLayerName(net, geoType);
            columns.f_table_schema = "public";
            columns.f_geometry_column = "geom";
            columns.coord_dimension = 2;
            columns.srid = srid;
            columns.type = geoType;
            if (!existsTable(columns.f_table_name)) {
                workspace.getGeometryMeta().createFeatureClass(columns,
                        getSysFields(geoType));
            }
        }
        // Runs even when both layers existed, since it only creates missing tables.
        createMetaTable(net);
    }

    private String getLayerName(String net, int geoType) {
        // Any geoType other than 1 gives the line suffix; net ws with type 3 gives ws_lin.
        return net + (geoType == 1 ? "_nod" : "_lin");
    }

    private List<DbMetaField> getSysFields(int geoType) throws EcityException {
        return geoType == 1 ? getNetNodSysFields() : getNetLinSysFields();
    }

    private String getColumnExp(DbMetaField field) {
        // Example: name dmgc, type decimal, precision 5 and scale 3 give dmgc decimal(5,3). A
        // varchar with precision 32 and no scale gives varchar(32), and precision 0 adds no
        // brackets.
        String exp = field.getName() + " " + field.getDataTypeName();
        if (field.getPrecision() > 0) {
            exp += "(" + field.getPrecision()
                    + (field.getScale() > 0 ? "," + field.getScale() : "") + ")";
        }
        return exp;
    }

    public int addNetFeatureClass(String net, DbMetaNetFeature meta)
            throws EcityException {
        // The registration row in _M_MT is written first to obtain the dno. Each field is then
        // checked, recorded in _M_MT_FLD with findex equal to its list position, added to the
        // layer if missing, and given its default. Without a surrounding transaction, a rejected
        // name leaves the registration and the earlier fields in place.
        int dno = insertAFeatureClass(net, meta);
        String layer = getLayerName(net, meta.getGeo_type());
        DataTable layerTable = objDb.executeSql("select * from " + layer
                + " where 1>2");
        List<DbMetaField> fields = meta.getListField();
        for (int i = 0; fields != null && i < fields.size(); i++) {
            DbMetaField field = fields.get(i);
            // 字段名要拼进alter table, 只收标识符
            if (!field.getName().matches("[\\p{L}_][\\p{L}\\p{N}_]*")) {
                throw new EcityException("字段名无效:" + field.getName());
            }
            objDb.executePreparedSqlNoQuery("insert into " + net
                    + "_M_MT_FLD (dno,dname,name,defval,findex) values (" + dno
                    + ",?,?,?," + i + ")", new String[] { "string", "string", "string" },
                    new Object[] { meta.getDname(), field.getName(), field.getDefval() });
            // A column already in the layer is not added again, yet its default is still set
            // below.
            if (!layerTable.getColumns().contains(field.getName())) {
                objDb.executeSqlNoQuery("alter table " + layer + " add "
                        + getColumnExp(field));
            }
            alterFieldDefault(layer, field.getName(), field.getDataTypeName(),
                    field.getDefval());
        }
        return dno;
    }

    public DbMetaNetFeature getNetFeatureMeta(String net, int dno)
            throws EcityException {
        DataRow row = objDb.executeSql("select * from " + net
                + "_M_MT where dno=" + dno).getRows().get(0);
        DbMetaNetFeature meta = new DbMetaNetFeature();
        meta.setNetName(net);
        meta.setDno(dno);
        meta.setDname(row.getString("dname"));
        meta.setDalias(row.getString("dalias"));
        meta.setGeo_type(row.getInt("geo_type"));
        meta.setBs_prop(row.getInt("bs_prop"));
        meta.setCnn_num(row.getInt("cnn_num"));
        meta.setLayername(getLayerName(net, meta.getGeo_type()));
        // The list starts with the system fields of the geometry type and then appends the
        // registered fields in findex order; registered entries carry only a name and a default
        // value.
        List<DbMetaField> fields = getSysFields(meta.getGeo_type());
        DataTable dt = objDb.executeSql("select name,defval from " + net
                + "_M_MT_FLD where dno=" + dno + " order by findex");
        for (int i = 0; i < dt.getRows().size(); i++) {
            DbMetaField field = new DbMetaField();
            field.setName(dt.getRows().get(i).getString("name"));
            field.setDefval(dt.getRows().get(i).getString("defval"));
            fields.add(field);
        }
        meta.setListField(fields);
        return meta;
    }

    public DbMetaInfo getDbMeta(String net) throws EcityException {
        DataTable dt = objDb.executeSql("select dno from " + net
                + "_M_MT order by dno");
        List<DbMetaNetFeature> features = new ArrayList<DbMetaNetFeature>();
        for (int i = 0; i < dt.getRows().size(); i++) {
            // One metadata lookup runs per registered dno, in dno order.
            features.add(getNetFeatureMeta(net, dt.getRows().get(i).getInt("dno")));
        }
        DbMetaInfo info = new DbMetaInfo();
        info.setNetName(net);
        info.setListFeature(features);
        return info;
    }

    private static List<DbMetaField> toFields(String spec) {
        List<DbMetaField> fields = new ArrayList<DbMetaField>();
        // Each comma-separated item is a name, a type and an optional precision and scale,
        // separated by single spaces. dmgc decimal 5 3 gives precision 5 and scale 3, and msrq
        // timestamp leaves both unset.
        String[] items = spec.split(",");
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split(" ");
            DbMetaField field = new DbMetaField();
            field.setName(parts[0]);
            field.setDataTypeName(parts[1]);
            if (parts.length > 2) {
                field.setPrecision(Integer.parseInt(parts[2]));
            }
            if (parts.length > 3) {
                field.setScale(Integer.parseInt(parts[3]));
            }
            fields.add(field);
        }
        return fields;
    }

    // 节点系统字段配置
    protected List<DbMetaField> getNetNodSysFields() throws EcityException {
        // These lists feed layer creation, the _del and _old tables and getNetFeatureMeta. A table
        // that already exists is skipped, so changes here reach a table only when it is first
        // created.
        return toFields("bm varchar 32,wz varchar 128,name varchar 64,"
                + "dmgc decimal 5 3,ms decimal 5 3,msrq timestamp,bz varchar 128,"
                + "dno int,angle float,crttime timestamp,modtime timestamp,"
                + "crtuser varchar 32,moduser varchar 32,guid varchar 64");
    }

    // 管线系统字段配置
    protected List<DbMetaField> getNetLinSysFields() throws EcityException {
        return toFields("bm varchar 32,wz varchar 128,gjing int,gcai varchar 32,"
                + "gchang decimal 9 3,msrq timestamp,bz varchar 128,dno int,"
                + "stnod int,ednod int,flow smallint,crttime timestamp,"
                + "modtime timestamp,crtuser varchar 32,moduser varchar 32,"
                + "guid varchar 64");
    }

    // 新增数据资料注册
    protected int insertAFeatureClass(String netName, DbMetaNetFeature meta)
            throws EcityException {
        // dno is a serial column, so its value is read back with lastval(), which returns the last
        // sequence value taken in this session. The insert and the read must therefore run on the
        // same connection, with no other sequence use between them.
        objDb.executePreparedSqlNoQuery("insert into " + netName
                + "_M_MT (dname,geo_type,dalias,bs_prop,cnn_num) values (?,"
                + meta.getGeo_type() + ",?," + meta.getBs_prop() + ","
                + meta.getCnn_num() + ")", new String[] { "string", "string" },
                new Object[] { meta.getDname(), meta.getDalias() });
        return objDb.executeSql("select lastval() as dno").getRows().get(0)
                .getInt("dno");
    }

    private void createTable(String tablename, String columns) throws EcityException {
        // Existing tables are skipped without comparing their columns; creation failures are
        // rethrown with the table name.
        if (!existsTable(tablename)) {
            try {
                objDb.executeSqlNoQuery("CREATE TABLE " + tablename + "("
                        + columns + ")");
            } catch (Exception e) {
                throw new EcityException("创建表" + tablename + "失败:" + e.getMessage());
            }
        }
    }

    // 创建数据资料注册表
    protected void createMetaTable(String netName) throws EcityException {
        createTable(netName + "_M_MT", "dno serial NOT NULL,major int,minor int,"
                + "dname varchar(128),dalias varchar(128),geo_type int,"
                + "shape_type int,cnn_num int,flag int,clsid int,"
                + "clsname varchar(128),bs_prop int,ext_prop bytea");
        createTable(netName + "_M_MT_FLD", "dno int,dname varchar(128),"
                + "name varchar(64),alias varchar(128),disptype int,"
                + "defval varchar(64),fldval varchar(256),prop varchar(64),"
                + "visible int,editable int,findex int");
        // The log, _del and _old tables are created after the two registration tables, each
        // skipped if it already exists.
        checkAndCreateLogTable(netName);
        checkAndCreatePipeDelTable(netName);
        checkAndCreatePipeOldTable(netName);
    }

    // 创建任务表TASK、TASKFLOW、TASKSCRUTINY (xmin/xmax是PostgreSQL的系统列名, 用大写)
    protected void checkAndCreateTaskTable() throws EcityException {
        // Because XMIN and XMAX are quoted, they are case-sensitive names, and any SQL reading
        // them must quote them the same way.
        createTable("TASK", "id serial NOT NULL,name varchar(50) NOT NULL,"
                + "type int NOT NULL,classify int NOT NULL,extent geometry,"
                + "starttime timestamp,endtime timestamp,state int NOT NULL,"
                + "sqlurl varchar(200),des varchar(2000),assignid int,"
                + "creator int,createtime timestamp,\"XMIN\" float,"
                + "\"XMAX\" float,ymin float,ymax float");
        createTable("TASKFLOW", "id serial NOT NULL,taskid int,state int,"
                + "des varchar(500),assignid int,userid int,createtime timestamp");
        createTable("TASKSCRUTINY", "id serial NOT NULL,taskid int,flowid int,"
                + "netname varchar(200),dno int,objectid int,des varchar(1000),"
                + "createtime timestamp,modtime timestamp,type varchar(50)");
    }

    // 创建日志表
    protected void checkAndCreateLogTable(String netName) throws EcityException {
        createTable(netName + "_log", "gid serial NOT NULL,opertype int,"
                + "operdesc varchar(64),operuser varchar(64),dno int,dgid int,"
                + "opertime date NOT NULL DEFAULT (now()),querytime varchar(64)");
    }

    // <layer>_del, <layer>_old: gid, 系统字段, geom
    private void checkAndCreatePipeTable(String netName, String suffix)
            throws EcityException {
        for (int geoType = 1; geoType <= 3; geoType += 2) {
            // The backup tables hold a plain int gid, then a layer's system fields, then a geom
            // column; fields added later by addNetFeatureClass are not included. Net ws with
            // suffix _del gives ws_nod_del and ws_lin_del.
            String columns = "gid int";
            List<DbMetaField> fields = getSysFields(geoType);
            for (int i = 0; i < fields.size(); i++) {
                columns += "," + getColumnExp(fields.get(i));
            }
            createTable(getLayerName(netName, geoType) + suffix, columns
                    + ",geom geometry");
        }
    }

    // 检查并创建管线删除表
    protected void checkAndCreatePipeDelTable(String netName)
            throws EcityException {
        checkAndCreatePipeTable(netName, "_del");
    }

    // 检查并创建管线老数据备份表
    protected void checkAndCreatePipeOldTable(String netName)
            throws EcityException {
        checkAndCreatePipeTable(netName, "_old");
    }

    // 修改默认表达式
    protected void alterFieldDefault(String tablename, String name,
            String datatypename, String defval) throws EcityException {
        // Null or empty defaults change nothing. A type name containing char gets the default in
        // single quotes, and other types take it as written, so varchar with abc sets 'abc' and
        // int with 0 sets 0.
        if (defval != null && !(defval.isEmpty())) {
            if (datatypename.toLowerCase().contains("char")) {
                defval = "'" + defval + "'";
            }
            objDb.executeSqlNoQuery("alter table " + tablename
                    + " alter column " + name + " set default " + defval);
        }
    }
}

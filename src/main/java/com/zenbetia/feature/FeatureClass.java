/*
 * Represents one feature layer stored as a database table, with attribute and geometry reads and
 * writes built as SQL text. The constructor caches the table's column layout and the layer's srid.
 * Subclasses supply the database-specific pieces: appending, the WKT output expression, the
 * spatial relation expression and the geometry literal. Queries share getWhereExp, which joins a
 * QueryFilter's attribute clause with its spatial clause. Updates share getSetExp, which types
 * each value from the cached columns and renders it through TableClass.getValueByValueDataType.
 */
package com.zenbetia.feature;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datatable.DataColumn;
import com.zenbetia.datatable.DataRow;
import com.zenbetia.datatable.DataTable;
import com.zenbetia.db.IECityDb;
import com.zenbetia.define.map.SpatialReference;
import com.zenbetia.define.structs.DbMetaField;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Geometry;
import com.zenbetia.log.ILogManager;
import com.zenbetia.table.TableClass;

import java.util.ArrayList;
import java.util.List;

public abstract class FeatureClass implements IFeatureClass {
    protected IWorkspace workspace;
    protected String layerName;
    protected IECityDb objDb;
    protected DataTable featureTable;
    protected ILogManager logManager = null;
    private int srid;

    public FeatureClass(IWorkspace workspace, String layerName, IECityDb objDb)
            throws EcityException {
        this.workspace = workspace;
        this.layerName = layerName;
        this.objDb = objDb;
        // 1>2 is never true, so this returns no rows but the full column list. featureTable is
        // assigned only here, so columns added to the table later are not seen by getShapeField or
        // getFields.
        featureTable = objDb.executeSql("select * from " + layerName
                + " where 1>2");
        srid = workspace.getGeometryMeta().getSrid(layerName);
    }

    public abstract long append(Feature feature) throws EcityException;

    protected abstract String getShapeAsText(String shapeName);

    protected abstract String getSpatialRelExp(int relType, Geometry geometry,
            double distance) throws EcityException;

    protected abstract String getSqlGeometry(Geometry geometry, double distance);

    public String getOIDField() {
        // The OID column is fixed to gid, whatever the table's actual columns are.
        return "gid";
    }

    public String getShapeField() {
        // Picks the first column whose type name is geometry, ignoring case, and falls back to
        // geom when there is none.
        for (int i = 0; i < featureTable.getColumns().size(); i++) {
            DataColumn column = featureTable.getColumns().get(i);
            if ("geometry".equalsIgnoreCase(column.getDataTypeName())) {
                return column.getColumnName();
            }
        }
        return "geom";
    }

    public int getSrid() {
        return srid;
    }

    public List<DbMetaField> getFields() {
        // A new list is built on each call from the cached columns; only name, type code and type
        // name are filled.
        List<DbMetaField> fields = new ArrayList<DbMetaField>();
        for (int i = 0; i < featureTable.getColumns().size(); i++) {
            DataColumn column = featureTable.getColumns().get(i);
            DbMetaField field = new DbMetaField();
            field.setName(column.getColumnName());
            field.setDatatype(column.getDataType());
            field.setDataTypeName(column.getDataTypeName());
            fields.add(field);
        }
        return fields;
    }

    protected String getValueByValueDataType(String value, String defval,
            int datatype) {
        return TableClass.getValueByValueDataType(value, defval, datatype);
    }

    // 字段名=值, 类型取自getFields
    private String getSetExp(List<DbMetaField> fields, String name, Object value) {
        // The last field whose name matches ignoring case gives the type. With no match, datatype
        // stays 0, which is none of the numeric cases, so the value is quoted. Example: an INTEGER
        // field dno with value 7 gives dno=7, and a null value gives dno=null.
        int datatype = 0;
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equalsIgnoreCase(name)) {
                datatype = fields.get(i).getDatatype();
            }
        }
        String text = value == null ? null : value.toString();
        return name + "=" + getValueByValueDataType(text, null, datatype);
    }

    // 有距离时按外扩的外包矩形查询
    protected String getStringSqlGeometry(Geometry geometry, double distance) {
        // A positive distance replaces the geometry with its envelope grown on every side, so the
        // result is a rectangle, not a buffer. Envelope (0,0)-(10,5) with distance 2 becomes
        // (-2,-3)-(12,7).
        if (distance > 0) {
            Envelope env = geometry.getEnvelope();
            Envelope grown = new Envelope();
            grown.xmin = env.xmin - distance;
            grown.ymin = env.ymin - distance;
            grown.xmax = env.xmax + distance;
            grown.ymax = env.ymax + distance;
            geometry = grown;
        }
        return "'" + geometry.toWkt() + "'";
    }

    protected void appendLog(int opertype, String operdesc, int dno, long dgid)
            throws EcityException {
        // Logging is skipped while logManager is null, which it is unless assigned elsewhere.
        if (logManager != null) {
            logManager.appendLog(opertype, operdesc, dno, dgid);
        }
    }

    private String getWhereExp(QueryFilter filter) throws EcityException {
        // Example: where dno=3 plus a geometry gives " where (dno=3) and " followed by the spatial
        // expression. A geometry alone gives just the spatial clause, and a null filter, or an
        // empty where with no geometry, gives an empty string. The brackets keep an or inside the
        // attribute clause from absorbing the spatial term.
        String where = filter == null ? null : filter.getWhere();
        if (where == null) {
            where = "";
        }
        if (filter != null && filter.getGeometry() != null) {
            String exp = getSpatialRelExp(filter.getSpatialRel(),
                    filter.getGeometry(), filter.getDistance());
            where = where.length() > 0 ? "(" + where + ") and " + exp : exp;
        }
        return where.length() > 0 ? " where " + where : "";
    }

    private void update(long oid, Feature feature, boolean atts,
            boolean geometry) throws EcityException {
        // Only names listed in feature.updateAtts are written, and the geometry only when present;
        // with neither, no SQL is sent. Example: updateAtts [bz] plus a geometry gives set
        // bz='x',<shape>=<literal> where gid=<oid>.
        String sets = "";
        List<DbMetaField> fields = getFields();
        for (int i = 0; atts && i < feature.updateAtts.size(); i++) {
            String name = feature.updateAtts.get(i);
            sets += (sets.length() > 0 ? "," : "")
                    + getSetExp(fields, name, feature.getValue(name));
        }
        if (geometry && feature.getGeometry() != null) {
            sets += (sets.length() > 0 ? "," : "") + getShapeField() + "="
                    + getSqlGeometry(feature.getGeometry(), 0);
        }
        if (sets.length() > 0) {
            objDb.executeSqlNoQuery("update " + layerName + " set " + sets
                    + " where " + getOIDField() + "=" + oid);
        }
    }

    public void update(long oid, Feature feature) throws EcityException {
        update(oid, feature, true, true);
    }

    public void updateAtt(long oid, Feature feature) throws EcityException {
        update(oid, feature, true, false);
    }

    public void updateGeometry(long oid, Feature feature) throws EcityException {
        update(oid, feature, false, true);
    }

    public void delete(long oid) throws EcityException {
        objDb.executeSqlNoQuery("delete from " + layerName + " where "
                + getOIDField() + "=" + oid);
    }

    public List<Feature> search(QueryFilter filter) throws EcityException {
        String shape = getShapeField();
        // Each row carries all columns plus the shape rendered as text under the alias wkt. Both
        // the shape column and wkt are left out of the attributes, and the geometry is rebuilt
        // from wkt when it is not null.
        DataTable dt = objDb.executeSql("select *," + getShapeAsText(shape)
                + " as wkt from " + layerName + getWhereExp(filter));
        List<Feature> features = new ArrayList<Feature>();
        for (int i = 0; i < dt.getRows().size(); i++) {
            DataRow row = dt.getRows().get(i);
            Feature feature = new Feature();
            for (int j = 0; j < dt.getColumns().size(); j++) {
                String name = dt.getColumns().get(j).getColumnName();
                if (!name.equalsIgnoreCase(shape) && !name.equals("wkt")) {
                    feature.setValue(name, row.getValue(name));
                }
            }
            String wkt = row.getString("wkt");
            if (wkt != null) {
                feature.setGeometry(Geometry.fromWkt(wkt));
            }
            // Clearing updateAtts after loading means a later update writes only attribute names
            // added after this point.
            feature.updateAtts.clear();
            features.add(feature);
        }
        return features;
    }

    public List<Integer> queryIds(QueryFilter filter) throws EcityException {
        DataTable dt = objDb.executeSql("select " + getOIDField() + " from "
                + layerName + getWhereExp(filter));
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < dt.getRows().size(); i++) {
            ids.add(dt.getRows().get(i).getInt(getOIDField()));
        }
        return ids;
    }

    public int getFeatureCount(QueryFilter filter) throws EcityException {
        DataTable dt = objDb.executeSql("select count(*) as cnt from "
                + layerName + getWhereExp(filter));
        return dt.getRows().get(0).getInt("cnt");
    }

    public void updatePartAttByFilter(List<String> names, List<Object> values,
            QueryFilter filter) throws EcityException {
        String sets = "";
        List<DbMetaField> fields = getFields();
        for (int i = 0; i < names.size(); i++) {
            sets += (i > 0 ? "," : "")
                    + getSetExp(fields, names.get(i), values.get(i));
        }
        // names and values are read by the same index. With a null filter, or one with no where
        // and no geometry, every row of the layer is updated.
        objDb.executeSqlNoQuery("update " + layerName + " set " + sets
                + getWhereExp(filter));
    }

    // PostgreSQL的外包矩形
    public Envelope getExtent() throws EcityException {
        // ST_Extent aggregates all shapes in the layer into one box inside the subquery, so the
        // outer query returns a single row; the srid is the one cached by the constructor.
        DataTable dt = objDb.executeSql("select ST_XMin(e) as xmin,ST_YMin(e) as ymin,"
                + "ST_XMax(e) as xmax,ST_YMax(e) as ymax from (select ST_Extent("
                + getShapeField() + ") as e from " + layerName + ") t");
        DataRow row = dt.getRows().get(0);
        Envelope env = new Envelope();
        env.xmin = row.getDouble("xmin");
        env.ymin = row.getDouble("ymin");
        env.xmax = row.getDouble("xmax");
        env.ymax = row.getDouble("ymax");
        env.spatialReference = new SpatialReference();
        env.spatialReference.wkid = getSrid();
        return env;
    }
}

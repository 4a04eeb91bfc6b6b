/*
 * Adds per-net behaviour on top of the PostgreSQL feature class. The field list comes from the net
 * metadata, and every search, id query, count and bulk update is confined to the metadata's dno.
 * Writes stamp bookkeeping columns before delegating and record a log entry afterwards through the
 * net's log manager. Delete first copies the row into a parallel <layer>_del table, using a column
 * list cached across instances, and only then removes it. The log types used are 0 for add, 1 for
 * delete, 2 for edits and 3 for edits that touch stnod or ednod.
 */
package com.zenbetia.feature;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datatable.DataTable;
import com.zenbetia.db.IECityDb;
import com.zenbetia.define.structs.DbMetaField;
import com.zenbetia.define.structs.DbMetaNetFeature;
import com.zenbetia.exception.EcityException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class PostgreNetFeatureClass extends PostgreFeatureClass {
    private DbMetaNetFeature netMeta = null;

    public PostgreNetFeatureClass(IWorkspace workspace, DbMetaNetFeature meta,
            IECityDb db) throws EcityException {
        super(workspace, meta.getLayername(), db);

        netMeta = meta;

        // Each instance gets a log manager for the net named in the metadata, and every appendLog
        // call below goes through it.
        logManager = workspace.getLogManager(meta.getNetName());
    }

    @Override
    public List<DbMetaField> getFields() {
        return netMeta.getListField();
    }

    public DbMetaNetFeature getMeta() {
        return netMeta;
    }

    /**
     * Names are compared without regard to case, as append does when it skips the id and shape
     * columns.
     */
    public boolean containsField(String fieldName) {
        List<DbMetaField> fields = getFields();

        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equalsIgnoreCase(fieldName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public long append(Feature feature) throws EcityException {
        // Optional columns are filled only when the table has them: creation time as local
        // yyyy-MM-dd HH:mm:ss text, a random UUID, and the net's dno. Each of these overwrites any
        // value the caller set.
        String crtField = "crttime";
        if (featureTable.getColumns().contains(crtField)) {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            feature.setValue(crtField, sdf.format(new Date()));
        }

        if (featureTable.getColumns().contains("guid")) {
            feature.setValue("guid", UUID.randomUUID().toString());
        }

        if (featureTable.getColumns().contains("dno")) {
            feature.setValue("dno", netMeta.getDno());
        }

        long result = super.append(feature);

        // The log entry is written only after the insert returns. It uses the id read back by
        // lastval(), and a failed insert throws before any logging happens.
        appendLog(0, "添加", netMeta.getDno(), result);

        return result;
    }

    @Override
    public void update(long oid, Feature feature) throws EcityException {
        String modField = "modtime";

        if (featureTable.getColumns().contains(modField)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            feature.setValue(modField, sdf.format(new Date()));
        }

        super.update(oid, feature);

        // Any updated attribute named stnod or ednod, in any case, marks a topology change. The
        // early return keeps this to one log entry of type 3, so no type 2 entry is added.
        for (int i = 0; i < feature.updateAtts.size(); i++) {
            if (feature.updateAtts.get(i).equalsIgnoreCase("stnod")) {
                appendLog(3, "修改topo", netMeta.getDno(),
                        oid);
                return;
            } else if (feature.updateAtts.get(i).equalsIgnoreCase("ednod")) {
                appendLog(3, "修改topo", netMeta.getDno(),
                        oid);
                return;
            }
        }
        appendLog(2, "修改", netMeta.getDno(), oid);
    }

    @Override
    public void updateAtt(long oid, Feature feature) throws EcityException {
        String modField = "modtime";

        if (featureTable.getColumns().contains(modField)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            feature.setValue(modField, sdf.format(new Date()));
        }

        super.updateAtt(oid, feature);

        for (int i = 0; i < feature.updateAtts.size(); i++) {
            if (feature.updateAtts.get(i).equalsIgnoreCase("stnod")) {
                appendLog(3, "修改topo", netMeta.getDno(),
                        oid);
                return;
            } else if (feature.updateAtts.get(i).equalsIgnoreCase("ednod")) {
                appendLog(3, "修改topo", netMeta.getDno(),
                        oid);
                return;
            }
        }

        appendLog(2, "修改att", netMeta.getDno(), oid);
    }

    @Override
    public void updateGeometry(long oid, Feature feature) throws EcityException {
        String modField = "modtime";

        if (featureTable.getColumns().contains(modField)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            feature.setValue(modField, sdf.format(new Date()));
        }

        // Geometry-only edits are always logged as type 2, without checking stnod or ednod.
        super.updateGeometry(oid, feature);

        appendLog(2, "修改geometry", netMeta.getDno(), oid);
    }

    @Override
    public void delete(long fid) throws EcityException {
        String table = layerName + "_del";

        String columns = "";
        // The cached list holds the columns found in both the _del table and this layer, in the
        // _del table's order. It is built once per table name and reused by every later delete.
        if (columnCache.containsKey(table)) {
            columns = columnCache.get(table);
        } else {
            // The always-false condition returns no rows, so the query yields only the _del
            // table's column metadata.
            String cmd = "select * from " + table + " where 2 < 1";
            DataTable dt = objDb.executeSql(cmd);

            for (int i = 0; i < dt.getColumns().size(); i++) {
                String columnName = dt.getColumns().get(i).getColumnName();

                boolean match = false;
                for (int j = 0; j < featureTable.getColumns().size(); j++) {
                    // Column names must match exactly, including case.
                    if (columnName.equals(featureTable.getColumns().get(j).getColumnName())) {
                        match = true;
                        break;
                    }
                }
                if (match) {
                    if (columns.length() > 0) {
                        columns += ",";
                    }
                    columns += columnName;
                }
            }

            columnCache.put(table, columns);
        }

        // 移动到del表
        String delCmd = "insert into " + table + " (" + columns
                + ") select " + columns + " from " + layerName + " where "
                + getOIDField() + "=" + fid;
        // The copy must run before super.delete, because it selects the row from the live layer by
        // its id.
        objDb.executeSqlNoQuery(delCmd);

        String modField = "modtime";
        // The timestamp goes onto the copied row in the _del table, not the live one. It is
        // written only when the live layer has a modtime column.
        if (featureTable.getColumns().contains(modField)) {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            String now = sdf.format(new Date());
            String sql = "update " + layerName + "_del" + " set "
                    + modField + "='" + now + "' where " + getOIDField() + "="
                    + fid;
            objDb.executeSqlNoQuery(sql);
        }

        super.delete(fid);

        appendLog(1, "删除", netMeta.getDno(), fid);
    }

    /**
     * The cache is static and keyed by _del table name, so all instances in the process share it.
     * Hashtable synchronises each call, and this class never removes an entry.
     */
    private static Hashtable<String, String> columnCache = new Hashtable<String, String>();

    @Override
    public List<Feature> search(QueryFilter filter) throws EcityException {
        String where = filter.getWhere();

        // The caller's clause is parenthesised and joined to the dno with AND. For example, "a=1
        // or b=2" with dno 5 becomes "(a=1 or b=2) and dno=5", and a null or empty clause becomes
        // "dno=5". The passed filter is modified in place, so the caller sees the new clause
        // afterwards.
        String dnoWhere = null;
        if (where != null && where.length() > 0) {
            dnoWhere = "(" + where + ") and dno=" + netMeta.getDno();
        } else {
            dnoWhere = "dno=" + netMeta.getDno();
        }

        filter.setWhere(dnoWhere);
        return super.search(filter);
    }

    @Override
    public List<Integer> queryIds(QueryFilter filter) throws EcityException {
        String where = filter.getWhere();

        String dnoWhere = null;
        if (where != null && where.length() > 0) {
            dnoWhere = "(" + where + ") and dno=" + netMeta.getDno();
        } else {
            dnoWhere = "dno=" + netMeta.getDno();
        }

        filter.setWhere(dnoWhere);
        return super.queryIds(filter);
    }

    @Override
    public int getFeatureCount(QueryFilter filter) throws EcityException {
        // A null filter is replaced by a new one, so the count covers every row with this dno.
        if (filter == null) {
            filter = new QueryFilter();
        }

        String where = filter.getWhere();

        String dnoWhere = null;
        if (where != null && where.length() > 0) {
            dnoWhere = "(" + where + ") and dno=" + netMeta.getDno();
        } else {
            dnoWhere = "dno=" + netMeta.getDno();
        }

        filter.setWhere(dnoWhere);

        return super.getFeatureCount(filter);
    }

    @Override
    public void updatePartAttByFilter(List<String> partAttNames,
            List<Object> partAttValues, QueryFilter filter)
            throws EcityException {
        // As in getFeatureCount, a missing filter makes the update apply to every row of this dno.
        if (filter == null) {
            filter = new QueryFilter();
        }

        String where = filter.getWhere();

        String dnoWhere = null;
        if (where != null && where.length() > 0) {
            dnoWhere = "(" + where + ") and dno=" + netMeta.getDno();
        } else {
            dnoWhere = "dno=" + netMeta.getDno();
        }

        filter.setWhere(dnoWhere);
        super.updatePartAttByFilter(partAttNames, partAttValues, filter);
    }
}

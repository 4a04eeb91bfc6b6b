/*
 * Wraps an attribute table. The constructor lets the subclass ensure the attribute metadata, then
 * caches the column layout with a query that returns no rows. getFields pairs each column's type
 * with its default from MT_Att_Field. The static getValueByValueDataType turns a value into SQL
 * literal text and is also used by FeatureClass.
 */
package com.zenbetia.table;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datatable.DataColumn;
import com.zenbetia.datatable.DataRow;
import com.zenbetia.datatable.DataTable;
import com.zenbetia.db.IECityDb;
import com.zenbetia.define.structs.AttField;
import com.zenbetia.exception.EcityException;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public abstract class TableClass implements ITableClass {
    protected String tableName;
    protected IECityDb objDb;
    protected IWorkspace workspace;
    private DataTable table;

    public TableClass(IWorkspace workspace, String tableName)
            throws EcityException {
        this.workspace = workspace;
        this.tableName = tableName;
        this.objDb = workspace.getDb();
        // Runs before the column read and from inside the constructor, so subclass field
        // initialisers have not yet run.
        checkAndCreateAttMeta();
        table = objDb.executeSql("select * from " + tableName + " where 1>2");
    }

    protected abstract void checkAndCreateAttMeta();

    // 表的字段, 默认值取自MT_Att_Field
    public List<AttField> getFields() throws EcityException {
        DataTable atts = objDb.executeSql(
                "select name,defval from MT_Att_Field where tablename='"
                        + tableName + "'");
        List<AttField> fields = new ArrayList<AttField>();
        for (int i = 0; i < table.getColumns().size(); i++) {
            DataColumn column = table.getColumns().get(i);
            AttField field = new AttField();
            field.setColname(column.getColumnName());
            field.setDatatype(column.getDataType());
            // The last row whose name matches ignoring case sets the default; columns without a
            // row keep none.
            for (int j = 0; j < atts.getRows().size(); j++) {
                DataRow row = atts.getRows().get(j);
                if (field.getColname().equalsIgnoreCase(row.getString("name"))) {
                    field.setDefval(row.getString("defval"));
                }
            }
            fields.add(field);
        }
        return fields;
    }

    public String getOIDField() {
        // Returns an empty string when the table has no gid column.
        return table.getColumns().contains("gid") ? "gid" : "";
    }

    // 空值取默认值, 仍为空则为null; 数值不加引号, 非数值文本加引号
    public static String getValueByValueDataType(String value, String defval,
            int datatype) {
        if (value == null || value.length() == 0) {
            value = defval;
        }
        if (value == null || value.length() == 0) {
            return "null";
        }
        // Numeric types pass the value bare only when BigDecimal can parse it; otherwise control
        // falls through to the quoted default case. Examples: ("", "0", INTEGER) gives 0, ("12.5",
        // null, DECIMAL) gives 12.5, ("abc", null, INTEGER) gives 'abc', and "it's" with VARCHAR
        // gives 'it''s'.
        switch (datatype) {
        case Types.BIGINT:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            try {
                new BigDecimal(value);
                return value;
            } catch (NumberFormatException e) {
                // 按文本, 由数据库判断
            }
        default:
            return "'" + value.replace("'", "''") + "'";
        }
    }
}

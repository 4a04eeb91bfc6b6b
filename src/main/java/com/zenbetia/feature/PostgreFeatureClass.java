/*
 * Turns feature writes and spatial filters into PostgreSQL/PostGIS SQL text. append walks the
 * field list, leaves out the id and shape columns and any empty value, adds the geometry last,
 * runs the INSERT, and reads the new id back with lastval(). Spatial relation codes map to ST_
 * functions, and each geometry is wrapped in ST_GeomFromText with the layer's srid.
 */
package com.zenbetia.feature;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datatable.DataTable;
import com.zenbetia.db.IECityDb;
import com.zenbetia.define.structs.DbMetaField;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Geometry;

import java.util.List;

public class PostgreFeatureClass extends FeatureClass {
    public PostgreFeatureClass(IWorkspace workspace, String layername,
            IECityDb db) throws EcityException {
        super(workspace, layername, db);
    }

    @Override
    public long append(Feature feature) throws EcityException {
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        StringBuilder vlist = new StringBuilder();

        sql.append(layerName);
        sql.append("(");
        vlist.append(" VALUES(");

        List<DbMetaField> fields = getFields();
        // Despite its name, this flag turns true once a column has been written, and from then on
        // it puts a comma before each later column.
        boolean isFirst = false;

        for (int i = 0; i < fields.size(); i++) {
            DbMetaField field = fields.get(i);
            String fieldname = field.getName();

            if (fieldname.equalsIgnoreCase(getOIDField())
                    || fieldname.equalsIgnoreCase(getShapeField())) {
                continue;
            }

            String newValue = feature.getStringValue(fieldname);
            String vl = getValueByValueDataType(newValue, field.getDefval(),
                    field.getDatatype());
            // A null, empty or literal "null" value leaves the column out of the statement, so the
            // database default applies instead of an explicit NULL.
            if (vl == null || vl.equalsIgnoreCase("null") || vl.length() == 0) {
                continue;
            }

            if (isFirst) {
                sql.append(",");
                vlist.append(",");
            }

            sql.append(fieldname);
            vlist.append(vl);
            isFirst = true;
        }

        // The check runs after the loop but before any SQL is sent, so a feature without geometry
        // inserts nothing.
        if (feature.getGeometry() == null) {
            throw new EcityException("geometry is null");
        }

        String shapename = getShapeField();
        String geometryName = getSqlGeometry(feature.getGeometry(), 0);

        // Example: for fields gid, name and shape with only name set, the statement becomes INSERT
        // INTO layer(name,shape) VALUES(<name value>,ST_GeomFromText(...)).
        if (isFirst) {
            sql.append(",");
            vlist.append(",");
        }

        sql.append(shapename);
        vlist.append(geometryName);

        sql.append(")");
        vlist.append(")");
        sql.append(vlist);

        String cmd = sql.toString();
        objDb.executeSqlNoQuery(cmd);
        // INSERT INTO [tablename] (fields,geom) VALUES (values,geom);

        cmd = "SELECT lastval() AS gid";
        // lastval() returns the latest sequence value in this session, so it must follow the
        // INSERT on the same connection; the value is read as an int and widened to long.
        DataTable dt = objDb.executeSql(cmd);
        long result = dt.getRows().get(0).getInt("gid");

        return result;
    }

    @Override
    protected String getShapeAsText(String shapeName) {
        return "ST_AsText(" + shapeName + ")";
    }

    @Override
    protected String getSpatialRelExp(int relType, Geometry geometry,
            double dis) throws EcityException {
        String expName = "ST_Intersects";
        // Codes 2 to 6 select Contains, Crosses, Overlaps, Touches and Within; code 1 and any
        // other value fall back to ST_Intersects.
        if (relType == 2) {
            expName = "ST_Contains";
        } else if (relType == 3) {
            expName = "ST_Crosses";
        } else if (relType == 4) {
            expName = "ST_Overlaps";
        } else if (relType == 5) {
            expName = "ST_Touches";
        } else if (relType == 6) {
            expName = "ST_Within";
        }

        return expName + "(" + getShapeField() + ","
                + getSqlGeometry(geometry, dis) + ")";
    }

    @Override
    protected String getSqlGeometry(Geometry geometry, double distance) {
        String result = "ST_GeomFromText("
                + getStringSqlGeometry(geometry, distance);

        // The layer's srid becomes the second argument, giving ST_GeomFromText(<geometry text>,S)
        // for srid S.
        result += "," + getSrid() + ")";

        return result;
    }
}

/*
 * Access to geometry column metadata: the geometry type and SRID of a table, the list of
 * GEOMETRY_COLUMNS entries, registering one entry, and creating a feature class from a
 * GEOMETRY_COLUMNS entry and DbMetaField list.
 */
package com.zenbetia.geometrymeta;

import com.zenbetia.define.map.GEOMETRY_COLUMNS;
import com.zenbetia.define.structs.DbMetaField;
import com.zenbetia.exception.EcityException;

import java.util.List;

public interface IGeometryMeta {
    int getGeometryType(String tableName) throws EcityException;

    int getSrid(String tableName) throws EcityException;

    List<GEOMETRY_COLUMNS> getGeometryMeta();

    boolean insertMarkerFeatureClass(GEOMETRY_COLUMNS geometryColumn)
            throws EcityException;

    void createFeatureClass(GEOMETRY_COLUMNS geometryColumns,
            List<DbMetaField> fields) throws EcityException;
}

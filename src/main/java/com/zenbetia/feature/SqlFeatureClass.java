/*
 * Builds the SQL for a layer that uses a geometry column. append concatenates an INSERT statement,
 * then reads the generated id back with @@IDENTITY. Every geometry is sent as
 * geometry::STGeomFromText with the layer srid. Spatial filters call one ST method on the shape
 * field and test it for =1. getExtent gathers the min and max envelope corners of every row in one
 * query.
 */
package com.zenbetia.feature;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datatable.DataTable;
import com.zenbetia.db.IECityDb;
import com.zenbetia.define.map.SpatialReference;
import com.zenbetia.define.structs.DbMetaField;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Geometry;

import java.util.List;

/// <summary>
/// 系统图层
/// 将根据sql做curd处理
/// </summary>
public class SqlFeatureClass extends FeatureClass
{
	/**
	 * 图层
	 * 
	 * @param workspace
	 * @param layerName
	 * @param objDb
	 * @throws EcityException 
	 */
	public SqlFeatureClass(IWorkspace workspace, String layerName,
			IECityDb objDb) throws EcityException
	{
		super(workspace, layerName, objDb);
	}

	/**
	 * 添加feature
	 * @param feature
	 */
	public long append(Feature feature) throws EcityException
	{
		
		// Column and value lists are built side by side so their orders always match, and the
		// shape column is added last.
		long lNo = 0;
		StringBuilder colBuilder = new StringBuilder("INSERT INTO ");
		StringBuilder valBuilder = new StringBuilder();

		String strVal = null;

		colBuilder.append(layerName);
		colBuilder.append("(");
		valBuilder.append(" VALUES(");

		List<DbMetaField> fields =  getFields();
		String strColName;
		boolean sflg = false;
		for (int i = 0; i < fields.size(); i++)
		{
			DbMetaField field = fields.get(i);
			strColName = field.getName();
			//删除掉oid，geom，
			if (strColName.equalsIgnoreCase(getOIDField()) || strColName.equalsIgnoreCase(getShapeField()))
			{
				continue;
			}
			strVal = feature.getStringValue(strColName);
			// The converted text is appended verbatim into the VALUES list, with no parameter
			// binding.
			strVal = getValueByValueDataType(strVal, field.getDefval(), field.getDatatype());
			
			// sflg puts a comma only between entries; for fields a and b the lists become "(a,b"
			// and " VALUES(va,vb".
			if (sflg)
			{
				colBuilder.append(",");
				valBuilder.append(",");
			}
			colBuilder.append(strColName);
			valBuilder.append(strVal);
			sflg = true;
		}
		// Checked after the attribute loop but before any SQL runs, so a missing geometry aborts
		// without touching the table.
		if (feature.getGeometry() == null)
		{
			throw new EcityException("geometry is null");
		}
	
		strColName = this.getShapeField();
		// Tolerance 0 is passed for the inserted shape.
		strVal = getSqlGeometry(feature.getGeometry(),0);

		if (sflg)
		{
			colBuilder.append(",");
			valBuilder.append(",");
		}
		colBuilder.append(strColName);
		valBuilder.append(strVal);

		colBuilder.append(")");
		valBuilder.append(")");
		colBuilder.append(valBuilder);

		String strSql = colBuilder.toString();
		objDb.executeSqlNoQuery(strSql);

		
		// Reads the identity value the session last generated and returns it as the new feature's
		// id.
		strSql = "select @@IDENTITY as 'gid'";
		DataTable dt = objDb.executeSql(strSql);
		lNo = dt.getRows().get(0).getInt("gid");
		
		return lNo;
	}
	
    //重写，适配少数特例
    protected String getSpatialRelExp(int spatialRel, Geometry searchShape, double tolerance)
            throws EcityException
    {
        // Any code other than 2 to 6, including unknown codes, falls back to STIntersects.
        String strRel = "STIntersects";
        if (spatialRel == 2)
        {
            strRel = "STContains";
        }
        else if (spatialRel == 3)
        {
            strRel = "STCrosses";
        }
        else if (spatialRel == 4)
        {
            strRel = "STOverlaps";
        }
        else if (spatialRel == 5)
        {
            strRel = "STTouches";
        }
        else if (spatialRel == 6)
        {
            strRel = "STWithin";
        }
        // For code 6 the result reads
        // "<shape>.STWithin(geometry::STGeomFromText(<wkt>,<srid>))=1".
        return getShapeField() + "." + strRel + "(" + getSqlGeometry(searchShape, tolerance) + ")=1";
    }
    
	@Override
	protected String getShapeAsText(String shape)
	{
		return shape + ".STAsText()";
	}

    @Override
    protected String getSqlGeometry(Geometry searchShape, double tolerance)
    {
        // getStringSqlGeometry supplies the text argument and the layer srid is appended as the
        // second argument.
        String strGeometry = "geometry::STGeomFromText(";
        strGeometry += getStringSqlGeometry(searchShape, tolerance);
        strGeometry += "," + getSrid() + ")";
        return strGeometry;
    }
    
    /* (non-Javadoc)
	 * @see com.zenbetia.feature.FeatureClass#getExtent()
	 */
	public Envelope getExtent() throws EcityException
	{
		// STPointN(1) and STPointN(3) of an envelope are its lower-left and upper-right corners,
		// so min over the first and max over the third give the overall box; column geom is named
		// directly here rather than through getShapeField.
		String strSql = "SELECT min(((geom.STEnvelope()).STPointN(1)).STX) xmin,min(((geom.STEnvelope()).STPointN(1)).STY) ymin,max(((geom.STEnvelope()).STPointN(3)).STX) xmax,max(((geom.STEnvelope()).STPointN(3)).STY) ymax FROM " + layerName;
		DataTable dt = objDb.executeSql(strSql);
		double xmin = dt.getRows().get(0).getDouble("xmin");
		double ymin = dt.getRows().get(0).getDouble("ymin");
		double xmax = dt.getRows().get(0).getDouble("xmax");
		double ymax = dt.getRows().get(0).getDouble("ymax");
		
		Envelope env = new Envelope();
		env.xmax = xmax;
		env.xmin = xmin;
		env.ymin = ymin;
		env.ymax = ymax;
		env.spatialReference = new SpatialReference();
		// The extent carries the layer srid as its wkid.
		env.spatialReference.wkid = getSrid();
		
		return env;
	}
}

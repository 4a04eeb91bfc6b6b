/*
 * Reads and writes PostGIS geometry metadata through an IECityDb, holding the GEOMETRY_COLUMNS
 * registry in a cache keyed by table name. Type, SRID and list lookups fill the cache lazily on
 * first use, or again whenever it is empty, converting the textual type column into an integer
 * code. Both table-creating methods run DDL, then put the new entry into the cache directly so
 * later lookups see it.
 */
package com.zenbetia.geometrymeta;

import com.zenbetia.datatable.DataTable;
import com.zenbetia.db.IECityDb;
import com.zenbetia.define.map.GEOMETRY_COLUMNS;
import com.zenbetia.define.structs.DbMetaField;
import com.zenbetia.exception.EcityException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * @name Postgre空间元数据
 */
public class PostgreGeometryMeta implements IGeometryMeta{
	/**
	 * Static, so all instances share one cache whatever their db; keys are f_table_name alone, so
	 * a table name found in two schemas keeps only the row read last.
	 */
	private static Hashtable<String, GEOMETRY_COLUMNS> geometryColumnsCache = null;
	
	private IECityDb db = null;
	
	public PostgreGeometryMeta(IECityDb db) {
		this.db = db;
	}
	
	@Override
	public int getGeometryType(String tableName) throws EcityException {
		return this.getColumns(tableName).type;
	}

	@Override
	public int getSrid(String tableName) throws EcityException {
		return this.getColumns(tableName).srid;
	}

	/**
	 * Loads the cache first if it is null or empty; a name not in the registry gives null.
	 */
	private GEOMETRY_COLUMNS getColumns(String tableName) {
		if (geometryColumnsCache == null || geometryColumnsCache.isEmpty()) {
			this.loadGeometryColumns();
		}
		return geometryColumnsCache.get(tableName);
	}

	private void loadGeometryColumns() {
		//空缓存(含上次加载失败)时重新加载
		if (geometryColumnsCache == null || geometryColumnsCache.isEmpty()) {
			// The empty table is installed before the query, so if executeSql fails the cache
			// stays empty and the next lookup retries.
			geometryColumnsCache = new Hashtable<String, GEOMETRY_COLUMNS>();
			String sql = "select * from GEOMETRY_COLUMNS";
			DataTable recordset = null;
			try {
				recordset = db.executeSql(sql);
				for (int i = 0; i < recordset.getRows().size(); ++i) {
					GEOMETRY_COLUMNS column = new GEOMETRY_COLUMNS();
					String tableName = recordset.getRows().get(i).getString("f_table_name");
					column.f_table_name = tableName;
					column.f_table_schema = recordset.getRows().get(i).getString("f_table_schema");
					column.coord_dimension = recordset.getRows().get(i).getInt("coord_dimension");
					column.f_geometry_column = recordset.getRows().get(i).getString("f_geometry_column");
					column.srid = recordset.getRows().get(i).getInt("srid");
					
					String type = recordset.getRows().get(i).getString("type");
					int nType = 0;
					if(type.equalsIgnoreCase("point"))
					{
						nType = 1; //点
					}
					else if(type.equalsIgnoreCase("linestring")||type.equalsIgnoreCase("line"))
					{
						nType = 3; //线
					}
					else if(type.equalsIgnoreCase("polygon"))
					{
						nType = 6; //面
					}
					else if(type.equalsIgnoreCase("multipoint"))
					{
						nType = 2; //多点
					}	
					else if(type.equalsIgnoreCase("multipolyline")||type.equalsIgnoreCase("multilinestring"))
					{
						nType = 4; //多线
					}
					
					column.type = nType;
					geometryColumnsCache.put(tableName, column);
				}

			} catch (EcityException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 取得空间元数据
	 */
	public List<GEOMETRY_COLUMNS> getGeometryMeta()
	{
		if (geometryColumnsCache == null || geometryColumnsCache.isEmpty()) {
			this.loadGeometryColumns();
		}
		
		List<GEOMETRY_COLUMNS> oColumns = new ArrayList<GEOMETRY_COLUMNS>();
		
		// Hashtable key order is unspecified, so list order is too; the list holds the cached
		// objects themselves, so changing one changes the cache.
		Set<String> key = geometryColumnsCache.keySet();
		for(Iterator<String> it = key.iterator(); it.hasNext();){
			String s = it.next();
			oColumns.add(geometryColumnsCache.get(s));
		}
		
		return oColumns;
	}

	@Override
	public boolean insertMarkerFeatureClass(GEOMETRY_COLUMNS geometryColumn) throws EcityException
	{
		try
		{
			// 1>2 matches no row, so this only checks that the table exists; if it does, nothing
			// else is done.
			String sql = "select count(*) from " + geometryColumn.f_table_name + " where 1>2";
			try
			{
				db.executeSql(sql);
				return true;
			} 
			catch (Exception e)
			{
				//不存在，就创建临时图层
				sql = "CREATE TABLE " + geometryColumn.f_table_name + "(";
				sql = sql + "gid serial NOT NULL,";
				sql = sql + "name varchar(64),";
				sql = sql + "geom geometry,";
				sql = sql + "remark varchar(64),";
				sql = sql + "addtime date,";
				sql = sql + "username varchar(64)";
				sql += ")";
				// Any exception from the probe is taken as absence; the new layer always gets
				// these six columns, with its geometry column named geom.
				db.executeSqlNoQuery(sql);
				//几何类型编号转为类型名称
				String typeName = "POINT";
				if (geometryColumn.type == 1) {
					typeName = "POINT";
				} else if (geometryColumn.type == 3) {
					typeName = "LINESTRING";
				} else if (geometryColumn.type == 6) {
					typeName = "POLYGON";
				} else if (geometryColumn.type == 2) {
					typeName = "MULTIPOINT";
				} else if (geometryColumn.type == 4) {
					typeName = "multipolyline";
				}
				sql="insert into GEOMETRY_COLUMNS(f_table_name,f_table_schema,coord_dimension,f_geometry_column,srid,type"
						+ ") values("
							+ "'"+ geometryColumn.f_table_name +"'"
							+ ",'"+ geometryColumn.f_table_schema +"'"
							+ ","+ geometryColumn.coord_dimension
							+ ",'"+ geometryColumn.f_geometry_column +"'"
							+ ","+ geometryColumn.srid
							+ ",'"+ typeName +"'"
						+ ")";
				db.executeSqlNoQuery(sql);
				// The reload runs only when the cache is empty, so this put is what adds the table
				// to an already loaded cache.
				this.loadGeometryColumns();
				geometryColumnsCache.put(geometryColumn.f_table_name, geometryColumn);
				return true;
			}
		}
		catch (Exception e)
		{
			// Failures while creating or registering the layer end here as false instead of an
			// exception.
			return false;
		}
	}

	@Override
	public void createFeatureClass(GEOMETRY_COLUMNS geometryColumns, List<DbMetaField> fields) throws EcityException
	{
		if (geometryColumns.f_geometry_column == null || geometryColumns.f_geometry_column.isEmpty()) {
			geometryColumns.f_geometry_column = "geom";
		}
		String sql = "CREATE TABLE " + geometryColumns.f_table_name + "(gid serial NOT NULL,";
		for (int i = 0; i < fields.size(); i++) {
			DbMetaField field = fields.get(i);
			String name = field.getName();
			// gid is always generated as serial and the geometry column is appended last, so
			// fields with those names, in any case, are skipped.
			if (name.equalsIgnoreCase("gid") || name.equalsIgnoreCase(geometryColumns.f_geometry_column)) {
				continue;
			}
			sql += name + " " + field.getDataTypeName();
			if (field.getPrecision() > 0) {
				// Precision 10 and scale 2 give (10,2); scale 0 gives (10); precision 0 adds
				// nothing.
				sql += "(" + field.getPrecision() + (field.getScale() > 0 ? "," + field.getScale() : "") + ")";
			}
			String defval = field.getDefval();
			if (defval != null && !defval.isEmpty()) {
				// Defaults on types whose name contains char are quoted, so abc becomes 'abc';
				// other defaults are written as given.
				if (field.getDataTypeName().toLowerCase().contains("char")) {
					defval = "'" + defval + "'";
				}
				sql += " default " + defval;
			}
			sql += ",";
		}
		//几何列带类型和srid, PostGIS据此登记
		String typeName = "GEOMETRY";
		if (geometryColumns.type == 1) {
			typeName = "POINT";
		} else if (geometryColumns.type == 3) {
			typeName = "LINESTRING";
		} else if (geometryColumns.type == 6) {
			typeName = "POLYGON";
		} else if (geometryColumns.type == 2) {
			typeName = "MULTIPOINT";
		} else if (geometryColumns.type == 4) {
			typeName = "MULTILINESTRING";
		}
		// Each field ends with a comma, so the geometry column closes the list: type 6 with srid
		// 4326 gives geom geometry(POLYGON,4326)).
		sql += geometryColumns.f_geometry_column + " geometry(" + typeName + "," + geometryColumns.srid + "))";
		db.executeSqlNoQuery(sql);
		this.loadGeometryColumns();
		// As with the marker layer, the reload is skipped once the cache has entries, so the put
		// is needed.
		geometryColumnsCache.put(geometryColumns.f_table_name, geometryColumns);
	}
}

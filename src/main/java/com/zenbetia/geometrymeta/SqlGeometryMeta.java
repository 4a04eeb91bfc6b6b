/*
 * Keeps the GEOMETRY_COLUMNS table, which records each spatial table's schema, geometry column,
 * coordinate dimension, SRID and geometry type, and mirrors it in a static map keyed by table
 * name. Lookups, inserts, updates and deletes go through init first, which creates the table if
 * needed and loads every row only when the map is null or empty. Writes change the database first
 * and the map second. Type names become integer codes on load and go back to names on write, and
 * feature tables and spatial indexes are created with T-SQL built by string concatenation.
 */
package com.zenbetia.geometrymeta;

import com.zenbetia.datatable.DataTable;
import com.zenbetia.db.IECityDb;
import com.zenbetia.define.map.GEOMETRY_COLUMNS;
import com.zenbetia.define.structs.DB_TYPES;
import com.zenbetia.define.structs.DbMetaField;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SqlGeometryMeta implements IGeometryMeta{
	
	/**
	 * Static, so one map is shared by every instance of this class whatever database it was built
	 * with; it stays null until the first init and is reloaded whenever it is found empty.
	 */
	private static  Hashtable<String,GEOMETRY_COLUMNS> hashGeometryColumns=null;
	private   IECityDb objDb = null;
	
	public SqlGeometryMeta(IECityDb objDb)
	{
		this.objDb = objDb;
	}
	
	public int getGeometryType(String layername) throws EcityException
	{
		// getGeometryColumns returns null for a table name with no row, and reading .type from
		// that throws NullPointerException; getSrid behaves the same way.
		return this.getGeometryColumns(layername).type;
	}
	public int getSrid(String layername) throws EcityException
	{
		return this.getGeometryColumns(layername).srid;
	}
	
	private GEOMETRY_COLUMNS getGeometryColumns(String layername)
	{
		// An empty map counts as not loaded, so when GEOMETRY_COLUMNS has no rows the database is
		// queried again on every call.
		if(hashGeometryColumns==null||hashGeometryColumns.isEmpty())
		{
			this.init();
		}
		return hashGeometryColumns.get(layername);
	}
	/**
	 * Loads the table into the map once; a map that already holds entries makes it return at once,
	 * which is why insert, update and delete can call it unconditionally.
	 */
	private void init()
	{
		//空缓存(含上次加载失败)时重新加载
		if(hashGeometryColumns==null||hashGeometryColumns.isEmpty())
		{
			// A fresh map is installed before loading, so if the select fails before any row is
			// read the map stays empty and the next caller tries again.
			hashGeometryColumns = new Hashtable<String,GEOMETRY_COLUMNS>();
		}
		else
		{
			return;
		}
		//check and Create Table GEOMETRY_COLUMNS
		this.checkAndCreateGeoMeta();
		
		//select meta informatin
		String strSql = "select * from GEOMETRY_COLUMNS";
		try 
		{
			DataTable dt = objDb.executeSql(strSql);
			for(int i=0;i<dt.getRows().size();i++)
			{
				GEOMETRY_COLUMNS geocolumns = new GEOMETRY_COLUMNS();
				String table = dt.getRows().get(i).getString("f_table_name");
				geocolumns.f_table_name = table;
				geocolumns.f_table_schema = dt.getRows().get(i).getString("f_table_schema");
				geocolumns.coord_dimension = dt.getRows().get(i).getInt("coord_dimension");
				geocolumns.f_geometry_column = dt.getRows().get(i).getString("f_geometry_column");
				geocolumns.srid = dt.getRows().get(i).getInt("srid");

				String type = dt.getRows().get(i).getString("type");
				geocolumns.type = this.parseGeometryType2Int(type);
				
				
				// Keyed by table name only, so two rows for the same table with different schemas
				// or geometry columns leave just the one read last.
				hashGeometryColumns.put(table, geocolumns);
			}
		} 
		catch (EcityException e) 
		{
			// Only EcityException is caught and printed; callers then see whatever rows were
			// loaded before the failure.
			e.printStackTrace();
		}
	}
	
	/**
	 * Probes with a query whose condition 1>2 is never true, so it returns no rows and succeeds
	 * only if the table exists; any exception is taken as absence and leads to CREATE TABLE. A
	 * failed create is printed rather than thrown, so init carries on to its select.
	 */
	protected void checkAndCreateGeoMeta()
	{
		String tablename = "GEOMETRY_COLUMNS";
		//check table "GEOMETRY_COLUMNS"  ,if not exist ,create  it.
		String strSql = "select count(*) from "+ tablename +" where 1>2";
		try {
			objDb.executeSql(strSql);
			//没有抛出异常，则为存在；
		}
		catch(Exception e)
		{
			//抛出异常，则创建表；
			try
			{
				strSql = "CREATE TABLE "+ tablename+"(";
				strSql = strSql +"F_TABLE_SCHEMA varchar(30) NOT NULL,";
				strSql = strSql +"F_TABLE_NAME varchar(64) NOT NULL,";
				strSql = strSql +"F_GEOMETRY_COLUMN varchar(30) NOT NULL,";
				strSql = strSql +"COORD_DIMENSION int,";
				strSql = strSql +"SRID int,";
				strSql = strSql +"TYPE varchar(30)";
				strSql = strSql +")";
				objDb.executeSqlNoQuery(strSql);

			}
			catch(Exception e1)
			{
				System.out.println("创建表"+tablename+"失败:"+e1.getMessage());
			}

		}
	}
	
	
	/**
	 * Returns a new list holding the cached objects themselves, in Hashtable iteration order,
	 * which is unspecified; adding to or removing from the list leaves the cache unchanged.
	 */
	public List<GEOMETRY_COLUMNS> getGeometryMeta()
	{
		if(hashGeometryColumns==null||hashGeometryColumns.isEmpty())
		{
			this.init();
		}
		List<GEOMETRY_COLUMNS> listRet = new ArrayList<GEOMETRY_COLUMNS>();
		Set<String> keys=hashGeometryColumns.keySet();
		for(Iterator<String> i=keys.iterator();i.hasNext();)
		{
			String key = i.next();
			listRet.add(hashGeometryColumns.get(key));
		}
		return listRet;
	}
	
	/**
	 * Matching ignores case; line and linestring both give 3, and any unlisted name gives 0, e.g.
	 * MultiPolygon gives 0.
	 */
	private int parseGeometryType2Int(String type)
	{
		int geometrytype = 0;
		if(type.equalsIgnoreCase("point"))
		{
			geometrytype = 1;
		}
		else if(type.equalsIgnoreCase("linestring")||type.equalsIgnoreCase("line"))
		{
			geometrytype = 3;
		}
		else if(type.equalsIgnoreCase("polygon"))
		{
			geometrytype = 6;
		}
		else if(type.equalsIgnoreCase("multipoint"))
		{
			geometrytype = 2;
		}
		else if(type.equalsIgnoreCase("multipolyline"))
		{
			geometrytype = 4;
		}
		return geometrytype;
	}
	
	/**
	 * Inverse of parseGeometryType2Int, used when writing rows; any unlisted code, including 0, is
	 * written as POINT, which reads back as 1. Code 4 is written in lower case, and the
	 * case-insensitive parse still maps it back to 4.
	 */
	private String parseGeometryType2String(int type)
	{
		String strType="POINT";
		if(type==1)
		{
			strType="POINT";
		}
		else if(type==3)
		{
			strType = "LINESTRING";
		}
		else if(type==6)
		{
			strType = "POLYGON";
		}
		else if(type==2)
		{
			strType = "MULTIPOINT";
		}
		else if(type==4)
		{
			strType = "multipolyline";
		}
		return strType;
	}
	
	/**
	 * init runs first so the map is not null when the entry is put; the put happens only after the
	 * insert succeeds and stores the caller's object, so later changes to it show through the
	 * cache.
	 */
	public void insertAGeometryMeta(GEOMETRY_COLUMNS geometryColumns) throws EcityException
	{
		this.init();
		String type = this.parseGeometryType2String(geometryColumns.type);
		String fields = "f_table_name,f_table_schema,coord_dimension,f_geometry_column,srid,type";
		// Text columns are wrapped in single quotes and numbers appended bare, e.g. name pipe,
		// schema dbo, dimension 2, column geom, SRID 4326 and type 1 give
		// values('pipe','dbo',2,'geom',4326,'POINT').
		String values="'"+geometryColumns.f_table_name+"'";
		values = values  + ",'"+geometryColumns.f_table_schema+"'";
		values = values  + ","+geometryColumns.coord_dimension+"";
		values = values  + ",'"+geometryColumns.f_geometry_column+"'";
		values = values  + ","+geometryColumns.srid+"";
		values = values  + ",'"+type+"'";

		String strSql = "insert into GEOMETRY_COLUMNS("+fields+") values("+values+")";
		
		objDb.executeSqlNoQuery(strSql);
		hashGeometryColumns.put(geometryColumns.f_table_name, geometryColumns);
	}
	
	public void updateAGeometryMeta(GEOMETRY_COLUMNS geometryColumns) throws EcityException
	{
		this.init();
		String type = this.parseGeometryType2String(geometryColumns.type);
		
		String values="f_table_name='"+geometryColumns.f_table_name+"'";
		values = values  + ",f_table_schema='"+geometryColumns.f_table_schema+"'";
		values = values  + ",coord_dimension="+geometryColumns.coord_dimension+"";
		values = values  + ",f_geometry_column='"+geometryColumns.f_geometry_column+"'";
		values = values  + ",srid="+geometryColumns.srid+"";
		values = values  + ",type='"+type+"'";
		

		// Rows are matched by f_table_name alone, so every row with that name is rewritten, and
		// the name column is set to the same value it is matched on.
		String strSql = "update GEOMETRY_COLUMNS set "+values+" where f_table_name='"+geometryColumns.f_table_name+"'";
		
		objDb.executeSqlNoQuery(strSql);
		hashGeometryColumns.put(geometryColumns.f_table_name, geometryColumns);
	}
	
	public void deleteAGeometryMeta(String tablename) throws EcityException
	{
		this.init();
		String strSql = "delete from GEOMETRY_COLUMNS where f_table_name='"+tablename+"'";
		objDb.executeSqlNoQuery(strSql);
		// The map entry is removed only after the delete statement returns without throwing.
		hashGeometryColumns.remove(tablename);
	}
	
	/**
	 * Returns true when the table already exists, leaving its metadata untouched, or when it was
	 * created and registered; a failure while creating the table or inserting its metadata returns
	 * false instead of throwing.
	 */
	public boolean insertMarkerFeatureClass(GEOMETRY_COLUMNS geometryColumns) throws EcityException
	{
		try
		{
			String strSql = "select count(*) from "+ geometryColumns.f_table_name +" where 1>2";
			try 
			{
				objDb.executeSql(strSql);
				
			}catch(Exception e)
			{
				strSql = "CREATE TABLE "+ geometryColumns.f_table_name+"(";
				// Fixed column set: identity key gid starting at 1 and stepping by 1, then name,
				// geom as geometry, remark, addtime and username.
				strSql = strSql +"gid int IDENTITY(1,1) NOT NULL,";
				strSql = strSql +"name varchar(64),";
				strSql = strSql +"geom geometry,";
				strSql = strSql +"remark varchar(64),";
				strSql = strSql +"addtime date,";
				strSql = strSql +"username varchar(64)";
				strSql = strSql +")";
				objDb.executeSqlNoQuery(strSql);
				
				this.insertAGeometryMeta(geometryColumns);
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Builds the table from the given fields with gid as identity key first and the geometry
	 * column last, then replaces the table's GEOMETRY_COLUMNS row. An empty or null geometry
	 * column name is set to geom first, so both branches below use it.
	 */
	public void createFeatureClass(GEOMETRY_COLUMNS geometryColumns, List<DbMetaField> fields)  throws EcityException
	{
		String strSql = "select count(*) from "+ geometryColumns.f_table_name +" where 1>2";
		if(geometryColumns.f_geometry_column==null||geometryColumns.f_geometry_column.isEmpty())
		{
			geometryColumns.f_geometry_column = "geom";
		}
		try 
		{
			//没有抛出异常，则为存在；
			objDb.executeSql(strSql);
			strSql = "select * from GEOMETRY_COLUMNS where f_table_name='"+geometryColumns.f_table_name+"'";
			// For an existing table, a metadata row is added only when none is registered under
			// its name.
			if(objDb.executeSql(strSql).getRows().size()==0)
			{
				this.insertAGeometryMeta(geometryColumns);
			}
			
			throw new EcityException(geometryColumns.f_table_name+"已经存在!");
		}
		catch(Exception e)
		{
			//抛出异常，则创建表；
			strSql = "CREATE TABLE "+ geometryColumns.f_table_name+"(";
			strSql = strSql +"gid int IDENTITY(1,1) NOT NULL,";
			for(int i=0;i<fields.size();i++)
			{
				DbMetaField field = fields.get(i);
				String name = field.getName();
				String datatypename = field.getDataTypeName();
				int precision = field.getPrecision();
				int scale = field.getScale();
				String defval = field.getDefval();
				// gid and the geometry column are skipped, with case ignored, because fixed code
				// writes them before and after the loop.
				if(name.equalsIgnoreCase("gid")||name.equalsIgnoreCase(geometryColumns.f_geometry_column))
				{
					continue;
				}
				strSql = strSql+name+" "+datatypename;
				// The type name must be known to the database layer; an unknown name ends the
				// build with an exception before any CREATE runs.
				DB_TYPES dbtype = objDb.getDbTypeByTypeName(datatypename);
				if(dbtype==null)
				{
					throw new EcityException("类型不存在!");
				}
				// Precision and scale are written only when the type's default precision is
				// positive, and a field value of zero or less falls back to the default; if a
				// type's defaults were 18 and 2, a decimal field with precision 9 and scale 0
				// becomes decimal(9,2).
				if(dbtype.presicion>0)
				{
					if(precision<=0)
					{
						precision = dbtype.presicion;
					}
					strSql = strSql+"("+precision;
					if(dbtype.scale>0)
					{
						if(scale<=0)
						{
							scale = dbtype.scale;
						}
						strSql = strSql+","+scale;
					}
					strSql = strSql+")";
				}
				if(defval!=null&&(!defval.isEmpty()))
				{	
					// Defaults for any type whose name contains char are quoted, so abc becomes
					// 'abc'; others such as 0 go in as written.
					if(datatypename.toLowerCase().contains("char"))
					{
						defval = "'" + defval + "'";
					}
					strSql = strSql + " default " + defval;
				}
				// Every field ends with a comma, which is valid because the geometry column is
				// appended after the loop.
				strSql = strSql + ",";
			}
			
			strSql = strSql +geometryColumns.f_geometry_column+" geometry";
			strSql = strSql +")";
			
			objDb.executeSqlNoQuery(strSql);
			
			// Any old row for this name is deleted first so the insert below leaves a single row
			// for the table.
			strSql = "delete from GEOMETRY_COLUMNS where f_table_name='"+geometryColumns.f_table_name+"'";
			objDb.executeSqlNoQuery(strSql);
			
			this.insertAGeometryMeta(geometryColumns);
			
			
			
		}
		
	}

	public void createSpatialIndex(String tablename, String columnname,
			String indexName, Envelope extent) throws EcityException 
		{
	     // BOUNDING_BOX takes xmin, ymin, xmax, ymax in that order; extent must not be null since
	     // its fields are read directly.
	     String strSql = "CREATE SPATIAL INDEX "+indexName+" ON "+tablename
				+"("+columnname+")"
				+" WITH ( BOUNDING_BOX = ( "
				+extent.xmin+", " 
				+extent.ymin+", " 
				+extent.xmax+", " 
				+extent.ymax+" ) )";
	              this.objDb.executeSqlNoQuery(strSql);
		
	}
	

}

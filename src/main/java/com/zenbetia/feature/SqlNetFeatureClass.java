/*
 * An editable network layer that is bound to one DbMetaNetFeature record. Reads, counts and
 * filtered updates are all narrowed to that record's dno. append, the update methods and delete
 * first fill in bookkeeping columns, but only when the layer table has them: crttime, guid, dno
 * and modtime. Each then calls the base class and writes a change log entry: 0 for add, 1 for
 * delete, 2 for modify and 3 for a topology change. delete first copies the row into the table
 * <layer>_del. The column list for that copy is cached in a static map that every instance shares.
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

/// <summary>
/// 构网之后的可编辑图层
/// 
/// </summary>
public class SqlNetFeatureClass extends SqlFeatureClass
{
	/**
	 * Source of the layer name, field list, dno and network name that the rest of the class uses.
	 */
	private DbMetaNetFeature meta = null;

	public SqlNetFeatureClass(IWorkspace workspace, DbMetaNetFeature meta, IECityDb objDb)
			throws EcityException
	{
		// meta is dereferenced before it is stored, so a null meta fails here.
		super(workspace, meta.getLayername(), objDb);
		this.meta = meta;
		// The log manager is chosen by the record's network name.
		this.logManager = workspace.getLogManager(meta.getNetName());
	}

	@Override
	public List<DbMetaField> getFields()
	{
		// Fields come from the network meta, so the inherited append builds its column list from
		// this list.
		return this.meta.getListField();
	}

	public String getFeatureClassType() throws EcityException
	{
		return "EnumFeatureClassTypeNetGeom";
	}

	public DbMetaNetFeature getMeta() throws EcityException
	{
		return this.meta;
	}

	/**
	 * 是否包含字段
	 * 
	 * @param column
	 * @return
	 */

	public boolean containsField(String column)
	{
		// Matching ignores case, so "GID" and "gid" count as the same field.
		List<DbMetaField> fields = getFields();
		for (int i = 0; i < fields.size(); i++)
		{
			if (fields.get(i).getName().equalsIgnoreCase(column))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public long append(Feature feature) throws EcityException
	{
		
		//补录字段
		String crttime = "crttime";
		// Each bookkeeping value is set only when the layer table has that column, so layers
		// without it still insert.
		if(featureTable.getColumns().contains(crttime))
		{
			String adddate = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date());
			feature.setValue(crttime, adddate);
		}
		
		String guid = "guid";
		if(featureTable.getColumns().contains(guid))
		{
			// A new random UUID is used for every append.
			feature.setValue(guid,UUID.randomUUID().toString());
		}
		
		String dno = "dno";
		if(featureTable.getColumns().contains(dno))
		{
			// dno is overwritten with this layer's dno, whatever value the caller set.
			feature.setValue(dno,this.meta.getDno());
		}

		// The base insert returns the identity id, and the add log entry is written with that id
		// only after the insert succeeds.
		long gid = super.append(feature);
		
		// 写入变更日志
		this.appendLog(0, "添加", meta.getDno(), gid);
		
		return gid;
	}

	@Override
	public void update(long gid, Feature feature) throws EcityException
	{
		//补录字段
		String modtime = "modtime";
		// modtime is set before the base update, so it is written in the same statement as the
		// other changes.
		if(featureTable.getColumns().contains(modtime))
		{
			String adddate = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date());
			feature.setValue(modtime, adddate);
		}

		super.update(gid, feature);
		
		// 写入变更日志
		for (int i = 0; i < feature.updateAtts.size(); i++)
		{
			// If any changed attribute is stnod or ednod (case ignored), one topology entry (code
			// 3) is logged and the method returns, so the plain modify entry is not also written.
			if (feature.updateAtts.get(i).equalsIgnoreCase("stnod") || feature.updateAtts.get(i).equalsIgnoreCase("ednod"))
			{
				this.appendLog(3, "修改topo", meta.getDno(), gid);
				return;
			}
		}
		this.appendLog(2, "修改", meta.getDno(), gid);
	}

	@Override
	public void updateAtt(long gid, Feature feature) throws EcityException
	{
		//补录字段
		String modtime = "modtime";
		if(featureTable.getColumns().contains(modtime))
		{
			String adddate = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date());
			feature.setValue(modtime, adddate);
		}
		
		super.updateAtt(gid, feature);

		// 写入变更日志
		for (int i = 0; i < feature.updateAtts.size(); i++)
		{
			// Same rule as update: a stnod or ednod change logs only code 3, otherwise one code 2
			// entry is written.
			if (feature.updateAtts.get(i).equalsIgnoreCase("stnod") || feature.updateAtts.get(i).equalsIgnoreCase("ednod"))
			{
				this.appendLog(3, "修改topo", meta.getDno(), gid);
				return;
			}
		}

		this.appendLog(2, "修改att", meta.getDno(), gid);
	}

	@Override
	public void updateGeometry(long gid, Feature feature) throws EcityException
	{
		//补录字段
				String modtime = "modtime";
				if(featureTable.getColumns().contains(modtime))
				{
					String adddate = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date());
					feature.setValue(modtime, adddate);
				}
				
		// Geometry changes are always logged as code 2, with no topology check.
		super.updateGeometry(gid, feature);

		// 写入变更日志
		this.appendLog(2, "修改geometry", meta.getDno(), gid);
	}

	@Override
	public void delete(long gid) throws EcityException
	{
		//先记录到删除表，再真删除
		insertFeatrueToDel(gid);
		// The copy to the _del table selects the live row, so it must run before the base delete
		// removes it.
		super.delete(gid);

		// 写入变更日志
		this.appendLog(1, "删除", meta.getDno(), gid);
	}
	
	/**
	 * Static and keyed by delete-table name, so every instance shares it and each table's column
	 * list is computed once and never refreshed while the class stays loaded.
	 */
	private static Hashtable<String, String> _delTableField = new Hashtable<String, String>();
	 /// 记录到删除表
    private void insertFeatrueToDel(long gid) throws EcityException
    {
        String delTable = layerName + "_del";
        String strFields = "";
        
        if(_delTableField.containsKey(delTable))
        {
        	strFields = _delTableField.get(delTable);
        }
        else
        {
	        // The condition 2 < 1 is always false, so the query returns no rows, only the _del
	        // table's column metadata.
	        DataTable dt = objDb.executeSql("select * from " + delTable + " where 2 < 1");
	        for (int i = 0; i < dt.getColumns().size(); i++)
	        {
	            String colname = dt.getColumns().get(i).getColumnName();
	            
	            for(int j=0;j<featureTable.getColumns().size();j++)
	            {
	            	String colname1 = featureTable.getColumns().get(j).getColumnName();
	            	// Names must match exactly, case included, and the order follows the _del
	            	// table; with _del columns gid,name,modtime and layer columns gid,name,x, the
	            	// list is "gid,name".
	            	if(colname.equals(colname1))
	            	{
	            		if (strFields.length() > 0)
	            	        strFields += ",";
	            		
	            		strFields += colname;
	            		break;
	            	}
	            }
	        }
	        
	        _delTableField.put(delTable, strFields);
        }
        
        // An insert-select copies the listed columns of the single row whose OID equals gid.
        String strSql = "insert into " + delTable + " (" + strFields + ") select " + strFields + " from "
                + layerName + " where " + getOIDField() + "=" + gid;

        objDb.executeSqlNoQuery(strSql);
        
        String modtime = "modtime";
        // The list is tested by substring, so any copied column whose name contains modtime
        // triggers the stamp on the _del rows for this gid.
        if(strFields.indexOf(modtime)>-1)
        {
        	String adddate = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date());
        	strSql = "update " + layerName + "_del" + " set " + modtime + "='" + adddate + "' where " + getOIDField() + "=" + gid;

            objDb.executeSqlNoQuery(strSql);
        }
    }

	@Override
	public List<Feature> search(QueryFilter filter) throws EcityException
	{
		// A null filter is replaced so the dno restriction can still be applied.
		if (filter == null)
			filter = new QueryFilter();

		String where = filter.getWhere();
		// The caller's condition is wrapped in parentheses so an OR inside it cannot escape the
		// dno limit, e.g. "a=1 or b=2" with dno 5 becomes "(a=1 or b=2) and dno=5".
		if (where != null && where.length() > 0)
		{
			where = "(" + where + ") and dno=" + this.meta.getDno();
		}
		else
			where = "dno=" + this.meta.getDno();

		// The caller's filter object is changed in place, so passing the same filter again adds
		// another dno clause.
		filter.setWhere(where);

		return super.search(filter);
	}

	@Override
	public List<Integer> queryIds(QueryFilter filter) throws EcityException
	{ 	
		// Same dno narrowing as search, so only ids of this layer's dno are returned.
		if (filter == null)
			filter = new QueryFilter();
		
		String where = filter.getWhere();
		if (where != null && where.length() > 0)
		{
			where = "(" + where + ") and dno=" + this.meta.getDno();
		}
		else
			where = "dno=" + this.meta.getDno();
		
		filter.setWhere(where);

		return super.queryIds(filter);
	}
	

	@Override
	public int getFeatureCount(QueryFilter filter)
			throws EcityException
	{
		// Counts only rows of this layer's dno, narrowed the same way as search.
		if (filter == null)
			filter = new QueryFilter();

		String where = filter.getWhere();
		if (where != null && where.length() > 0)
		{
			where = "(" + where + ") and dno=" + this.meta.getDno();
		}
		else
			where = "dno=" + this.meta.getDno();

		filter.setWhere(where);
		return super.getFeatureCount(filter);
	}
	
	@Override
	public void updatePartAttByFilter(List<String> columns,
			List<Object> values, QueryFilter filter) throws EcityException
	{

		// The dno narrowing keeps the batch update from touching rows of other dno values in the
		// shared table.
		if (filter == null)
			filter = new QueryFilter();

		String where = filter.getWhere();
		if (where != null && where.length() > 0)
		{
			where = "(" + where + ") and dno=" + this.meta.getDno();
		}
		else
			where = "dno=" + this.meta.getDno();

		filter.setWhere(where);
		
		super.updatePartAttByFilter(columns, values, filter);
	}
}

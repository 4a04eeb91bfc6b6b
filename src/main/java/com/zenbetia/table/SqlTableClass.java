/*
 * Gives a table class two SQL-specific behaviours: creating the two attribute-metadata tables when
 * they are missing, and inserting a record and then reading back its generated id.
 * checkAndCreateAttMeta probes each table and runs CREATE TABLE only when the probe throws. append
 * builds one INSERT from getFields, leaving out the OID column. Both methods run their statements
 * through objDb.
 */
package com.zenbetia.table;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datatable.DataTable;
import com.zenbetia.define.structs.AttField;
import com.zenbetia.exception.EcityException;

import java.util.List;

public class SqlTableClass extends TableClass {

	public SqlTableClass(IWorkspace pWS, String strName) throws EcityException {
		super(pWS, strName);
	}
	
	protected void checkAndCreateAttMeta(){
		String tablename="MT_Att_Field";
		// The predicate 1>2 is never true, so the query returns no rows; it either succeeds or
		// throws depending on whether the table exists.
		String strSql="select count(*) from "+tablename+" where 1>2";
		try
		{
			objDb.executeSql(strSql);
		}catch(Exception ex)
		{//不存在就重新创建
			try
			{
				strSql="CREATE TABLE "+tablename+"(";
	            strSql=strSql+"tablename varchar(64) NOT NULL,";
	            strSql=strSql+"name varchar(64) NOT NULL,";
	            strSql=strSql+"alias varchar(64),";
	            strSql=strSql+"visible int,";
	            strSql=strSql+"editable int,";
	            strSql=strSql+"findex int,";
	            strSql=strSql+"disptype int NOT NULL DEFAULT (1),";
	            strSql=strSql+"defval varchar(64)";
	            strSql=strSql+")";
				objDb.executeSqlNoQuery(strSql);
			}catch(Exception ex2)
			{
				// A failed creation is only printed, so the method still returns normally and the
				// table stays missing.
				System.out.println("创建表"+tablename+"失败:"+ex2.getMessage());
			}
		}
		
		// Same probe-then-create step for the value table, reusing tablename and strSql.
		tablename="MT_Att_Field_Val";
		strSql="select count(*) from "+tablename+" where 1>2";
		try
		{
			objDb.executeSql(strSql);
		}catch(Exception ex)
		{//不存在就重新创建
			try
			{
				strSql="CREATE TABLE "+tablename+"(";
	            strSql=strSql+"tablename varchar(64) NOT NULL,";
	            strSql=strSql+"name varchar(64) NOT NULL,";
	            strSql=strSql+"dbval varchar(64),";
	            strSql=strSql+"dispval int";
	            strSql=strSql+")";
				objDb.executeSqlNoQuery(strSql);
			}catch(Exception ex2)
			{
				System.out.println("创建表"+tablename+"失败:"+ex2.getMessage());
			}
		}
		
	}
	
	
	public long append(Record record) throws EcityException {
		long lNo=0;
		List<AttField> fields = getFields();
		StringBuilder strSqlBuilder =new StringBuilder("INSERT INTO ");
		StringBuilder strValues=new StringBuilder();
		String strColName = null;
		String strVal=null;
		AttField pField=null;
		// sflg turns true after the first column, so commas go only between entries; e.g. fields
		// gid, name, code with OID gid give INSERT INTO t(name,code) VALUES(v1,v2).
		boolean sflg=false;
		strSqlBuilder.append(tableName);
		strSqlBuilder.append("(");
		strValues.append(" VALUES(");
		for (int i = 0; i < fields.size(); i++) {
			pField=fields.get(i);
			strColName = pField.getColname();
			// The OID column is skipped so that the database assigns its value.
			if (strColName.equalsIgnoreCase(getOIDField()))
				continue;
			strVal=record.getStringValue(strColName);

			// Each value is passed through getValueByValueDataType with the field's default and
			// data type, and the result is appended as is into VALUES.
			strVal=getValueByValueDataType(strVal,pField.getDefval(),pField.getDatatype());
			if(sflg==true){
				strSqlBuilder.append(",");
				strValues.append(",");
			}
			strSqlBuilder.append(strColName);
			strValues.append(strVal);
			sflg=true;
		}
		strSqlBuilder.append(")");
		strValues.append(")");
		strSqlBuilder.append(strValues);  //将内部字符串变量一次性拼接为整条Sql
		String strSql= strSqlBuilder.toString();
		objDb.executeSqlNoQuery(strSql);
		// With an empty OID field name the method returns 0. Otherwise @@IDENTITY, the last
		// identity value generated in the current session, is read from the first result row and
		// widened from int to long.
		if (getOIDField().length() > 0) {
			strSql = "select @@IDENTITY as 'gid'";
			DataTable dt = objDb.executeSql(strSql);
			lNo = dt.getRows().get(0).getInt("gid");
		}
		return lNo;
	}






}

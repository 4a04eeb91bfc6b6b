/*
 * Supplies T-SQL pieces to MetaManager: fixed system field lists for node and line feature
 * classes, registration of a feature class in the per-network M_MT table, creation of the
 * per-network metadata and log tables and of the shared task tables, and replacement of column
 * defaults. Each table check uses the same probe, a select with the never-true condition 1>2 that
 * succeeds only if the table exists, and any exception is taken to mean the table must be created.
 * Per-network names are built from the network name, e.g. gas gives gas_M_MT, gas_M_MT_FLD and
 * gas_log.
 */
package com.zenbetia.meta;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datatable.DataTable;
import com.zenbetia.db.IECityDb;
import com.zenbetia.define.structs.DbMetaField;
import com.zenbetia.define.structs.DbMetaNetFeature;
import com.zenbetia.exception.EcityException;

import java.util.ArrayList;
import java.util.List;

public class SqlMetaManager extends MetaManager 
{
	public SqlMetaManager(IWorkspace workspace, IECityDb objDb)
	{
		super(workspace, objDb);
	}

	// 节点系统字段配置
	protected List<DbMetaField> getNetNodSysFields() throws EcityException {
		// Returns a new list of 14 node fields on each call, in a fixed order; varchar entries
		// carry their length as precision, and entries with no precision set keep DbMetaField's
		// own initial value.
		List<DbMetaField> fields = new ArrayList<DbMetaField>();

		// One variable is reused, but each entry gets a new DbMetaField before its setters run, so
		// no two list items share an object.
		DbMetaField field = null;
		// 编码
		field = new DbMetaField();
		field.setName("bm");
		field.setDataTypeName("varchar");
		field.setPrecision(32);
		fields.add(field);
		// 位置
		field = new DbMetaField();
		field.setName("wz");
		field.setDataTypeName("varchar");
		field.setPrecision(128);
		fields.add(field);
		// 名称
		field = new DbMetaField();
		field.setName("name");
		field.setDataTypeName("varchar");
		field.setPrecision(64);
		fields.add(field);
		field = new DbMetaField();
		field.setName("dmgc");
		field.setDataTypeName("decimal");
		// Precision 5 with scale 3 leaves two digits before the point, so dmgc and ms hold values
		// up to 99.999.
		field.setPrecision(5);
		field.setScale(3);
		fields.add(field);
		field = new DbMetaField();
		field.setName("ms");
		field.setDataTypeName("decimal");
		field.setPrecision(5);
		field.setScale(3);
		fields.add(field);
		field = new DbMetaField();
		field.setName("msrq");
		field.setDataTypeName("datetime");
		fields.add(field);
		// 备注
		field = new DbMetaField();
		field.setName("bz");
		field.setDataTypeName("varchar");
		field.setPrecision(128);
		fields.add(field);
		// 数据编号
		field = new DbMetaField();
		field.setName("dno");
		field.setDataTypeName("int");
		fields.add(field);
		// 角度
		field = new DbMetaField();
		field.setName("angle");
		field.setDataTypeName("float");
		fields.add(field);
		// 创建时间
		field = new DbMetaField();
		field.setName("crttime");
		field.setDataTypeName("datetime");
		fields.add(field);
		// 更新时间
		field = new DbMetaField();
		field.setName("modtime");
		field.setDataTypeName("datetime");
		fields.add(field);
		// 创建用户
		field = new DbMetaField();
		field.setName("crtuser");
		field.setDataTypeName("varchar");
		field.setPrecision(32);
		fields.add(field);
		// 更新用户
		field = new DbMetaField();
		field.setName("moduser");
		field.setDataTypeName("varchar");
		field.setPrecision(32);
		fields.add(field);
		// guid
		field = new DbMetaField();
		field.setName("guid");
		field.setDataTypeName("varchar");
		field.setPrecision(64);
		fields.add(field);

		return fields;
	}

	// 管线系统字段配置
	protected List<DbMetaField> getNetLinSysFields() throws EcityException {
		// Same pattern as the node list, giving 16 fields; it adds gjing, gcai, gchang, stnod,
		// ednod and flow, and has no name, dmgc, ms or angle.
		List<DbMetaField> fields = new ArrayList<DbMetaField>();

		DbMetaField field = null;
		// 编码
		field = new DbMetaField();
		field.setName("bm");
		field.setDataTypeName("varchar");
		field.setPrecision(32);
		fields.add(field);
		// 位置
		field = new DbMetaField();
		field.setName("wz");
		field.setDataTypeName("varchar");
		field.setPrecision(128);
		fields.add(field);
		// 管径
		field = new DbMetaField();
		field.setName("gjing");
		field.setDataTypeName("int");
		fields.add(field);
		// 管材
		field = new DbMetaField();
		field.setName("gcai");
		field.setDataTypeName("varchar");
		field.setPrecision(32);
		fields.add(field);
		// 管长
		field = new DbMetaField();
		field.setName("gchang");
		field.setDataTypeName("decimal");
		// decimal(9,3) leaves six digits before the point, so gchang holds up to 999999.999.
		field.setPrecision(9);
		field.setScale(3);
		fields.add(field);
		field = new DbMetaField();
		field.setName("msrq");
		field.setDataTypeName("datetime");
		fields.add(field);
		// 备注
		field = new DbMetaField();
		field.setName("bz");
		field.setDataTypeName("varchar");
		field.setPrecision(128);
		fields.add(field);
		// 数据编号
		field = new DbMetaField();
		field.setName("dno");
		field.setDataTypeName("int");
		fields.add(field);
		// 起点节点
		field = new DbMetaField();
		field.setName("stnod");
		field.setDataTypeName("int");
		fields.add(field);
		// 终点节点
		field = new DbMetaField();
		field.setName("ednod");
		field.setDataTypeName("int");
		fields.add(field);
		// 流向
		field = new DbMetaField();
		field.setName("flow");
		field.setDataTypeName("smallint");
		fields.add(field);
		// 创建时间
		field = new DbMetaField();
		field.setName("crttime");
		field.setDataTypeName("datetime");
		fields.add(field);
		// 更新时间
		field = new DbMetaField();
		field.setName("modtime");
		field.setDataTypeName("datetime");
		fields.add(field);
		// 创建用户
		field = new DbMetaField();
		field.setName("crtuser");
		field.setDataTypeName("varchar");
		field.setPrecision(32);
		fields.add(field);
		// 更新用户
		field = new DbMetaField();
		field.setName("moduser");
		field.setDataTypeName("varchar");
		field.setPrecision(32);
		fields.add(field);
		// guid
		field = new DbMetaField();
		field.setName("guid");
		field.setDataTypeName("varchar");
		field.setPrecision(64);
		fields.add(field);

		return fields;
	}

	// 新增数据资料注册
	protected int insertAFeatureClass(String netName, DbMetaNetFeature meta)throws EcityException 
	{
		String dname = meta.getDname();
		String dalias = meta.getDalias();
		// Only dname and dalias go through ? placeholders, bound as strings in that order; the
		// three numbers are concatenated directly, e.g. geo_type 1, bs_prop 0 and cnn_num 2 give
		// values (?,1,?,0,2).
		String values = "?," + meta.getGeo_type() + ",?,"
				+ meta.getBs_prop() + "," + meta.getCnn_num();

		String strSql = "insert into " + netName
				+ "_M_MT (dname,geo_type,dalias,bs_prop,cnn_num) values ("
				+ values + ")";
		this.workspace.getDb().executePreparedSqlNoQuery(strSql,
				new String[] { "string", "string" }, new Object[] { dname, dalias });

		// @@IDENTITY is the last identity value created in the current session, here the dno that
		// the IDENTITY(1,1) column assigned; on an empty table that is 1.
		strSql = "select @@IDENTITY as 'dno'";
		DataTable dt = objDb.executeSql(strSql);
		// get(0) needs the select to return a row, and the value is read through the column alias
		// dno.
		return dt.getRows().get(0).getInt("dno");
	}

	// 创建数据资料注册表
	protected void createMetaTable(String netName) throws EcityException {
		// M_MT
		String tablename = netName + "_M_MT";
		// check table ,if not exist ,create it.
		String strSql = "select count(*) from " + tablename + " where 1>2";
		// Only a missing M_MT leads to the rest; if M_MT exists, M_MT_FLD and the log, pipe delete
		// and pipe backup tables are not checked here.
		try {
			objDb.executeSql(strSql);
			// 没有抛出异常，则为存在；
		} catch (Exception e) {
			// 抛出异常，则创建表；

			try {

				strSql = "CREATE TABLE " + tablename + "(";
				strSql = strSql + "dno int IDENTITY(1,1) NOT NULL,";
				strSql = strSql + "major int NULL,";
				strSql = strSql + "minor int NULL,";
				strSql = strSql + "dname varchar(128) NULL,";
				strSql = strSql + "dalias varchar(128) NULL,";
				strSql = strSql + "geo_type int NULL,";
				strSql = strSql + "shape_type int NULL,";
				strSql = strSql + "cnn_num int NULL,";
				strSql = strSql + "flag int NULL,";
				strSql = strSql + "clsid int NULL,";
				strSql = strSql + "clsname varchar(128) NULL,";
				strSql = strSql + "bs_prop int NULL,";
				strSql = strSql + "ext_prop image NULL";
				strSql = strSql + ")";
				objDb.executeSqlNoQuery(strSql);

				// M_MT_FLD
				tablename = netName + "_M_MT_FLD";

				strSql = "CREATE TABLE " + tablename + "(";
				strSql = strSql + "dno int NULL,";
				strSql = strSql + "dname varchar(128) NULL,";
				strSql = strSql + "name varchar(64) NULL,";
				strSql = strSql + "alias varchar(128) NULL,";
				strSql = strSql + "disptype int NULL,";
				strSql = strSql + "defval varchar(64) NULL,";
				strSql = strSql + "fldval varchar(256) NULL,";
				strSql = strSql + "prop varchar(64) NULL,";
				strSql = strSql + "visible int NULL,";
				strSql = strSql + "editable int NULL,";
				strSql = strSql + "findex int NULL";
				strSql = strSql + ")";
				objDb.executeSqlNoQuery(strSql);

				// 检查或者创建日志表
				this.checkAndCreateLogTable(netName);
				
				//检查并创建管线删除表
				checkAndCreatePipeDelTable(netName);
				
				//检查并创建管线老数据备份表
				checkAndCreatePipeOldTable(netName);

			} catch (Exception e1) {
				// Any failure is rethrown as EcityException carrying only the message text.
				throw new EcityException("创建表" + tablename + "失败:" + e1.getMessage());
			}

		}
	}
	// 创建任务表TASK、TASKFLOW、TASKSCRUTINY
		protected void checkAndCreateTaskTable() throws EcityException {
			// TASK
			String tablename = "TASK";
			// check table ,if not exist ,create
			// it.
			String strSql = "select count(*) from " + tablename + " where 1>2";
			// All three task tables are created only when TASK is missing; if TASK exists,
			// TASKFLOW and TASKSCRUTINY are not checked.
			try {
				objDb.executeSql(strSql);
				// 没有抛出异常，则为存在；
			} catch (Exception e) {
				// 抛出异常，则创建表；
				try {
					strSql = "CREATE TABLE " + tablename + "(";
					strSql = strSql + "id int IDENTITY(1,1) NOT NULL,";
					strSql = strSql + "name varchar(50) NOT NULL,";
					strSql = strSql + "type int NOT NULL,";
					strSql = strSql + "classify int NOT NULL,";
					strSql = strSql + "extent geometry NULL,";
					strSql = strSql + "starttime datetime NULL,";
					strSql = strSql + "endtime datetime NULL,";
					strSql = strSql + "state int NOT NULL,";
					strSql = strSql + "sqlurl varchar(200) NULL,";
					strSql = strSql + "des varchar(2000) NULL,";
					strSql = strSql + "assignid int NULL,";
					strSql = strSql + "creator int NULL,";
					strSql = strSql + "createtime datetime NULL,";
					strSql = strSql + "xmin float NULL,";
					strSql = strSql + "xmax float NULL,";
					strSql = strSql + "ymin float NULL,";
					strSql = strSql + "ymax float NULL";
					strSql = strSql + ")";
					objDb.executeSqlNoQuery(strSql);

					// TASKFLOW
					tablename = "TASKFLOW";

					strSql = "CREATE TABLE " + tablename + "(";
					strSql = strSql + "id int IDENTITY(1,1) NOT NULL,";
					strSql = strSql + "taskid int NULL,";
					strSql = strSql + "state int NULL,";
					strSql = strSql + "des varchar(500) NULL,";
					strSql = strSql + "assignid int NULL,";
					strSql = strSql + "userid int NULL,";
					strSql = strSql + "createtime datetime NULL";
					strSql = strSql + ")";
					objDb.executeSqlNoQuery(strSql);
					
					// tablename again tracks the table being created, so the printed error names
					// it.
					tablename = "TASKSCRUTINY";

					strSql = "CREATE TABLE " + tablename + "(";
					strSql = strSql + "id int IDENTITY(1,1) NOT NULL,";
					strSql = strSql + "taskid int NULL,";
					strSql = strSql + "flowid int NULL,";
					strSql = strSql + "netname varchar(200) NULL,";
					strSql = strSql + "dno int NULL,";
					strSql = strSql + "objectid int NULL,";
					strSql = strSql + "des varchar(1000) NULL,";
					strSql = strSql + "createtime datetime NULL,";
					strSql = strSql + "modtime datetime NULL,";
					strSql = strSql + "type varchar(50) NULL";
					strSql = strSql + ")";
					objDb.executeSqlNoQuery(strSql);
					
				} catch (Exception e1) {
					// A failed create is printed rather than thrown, so callers continue; tables
					// created before the failure remain.
					System.out.println("创建表" + tablename + "失败:" + e1.getMessage());
				}
				
			}
		}
	
	// 创建日志表
		protected void checkAndCreateLogTable(String netName) throws EcityException
		{
			// Creates netName_log with identity gid, and unlike the task tables a failed create is
			// rethrown as EcityException.
			String tablename = netName + "_log";
			// check table ,if not exist ,create
			// it.
			String strSql = "select count(*) from " + tablename + " where 1>2";
			try
			{
				objDb.executeSql(strSql);
				// 没有抛出异常，则为存在；
			}
			catch (Exception e)
			{
				// 抛出异常，则创建表；
				try
				{

					strSql = "CREATE TABLE " + tablename + "(";
					strSql = strSql + "gid int IDENTITY(1,1) NOT NULL,";
					strSql = strSql + "opertype int,";
					strSql = strSql + "operdesc varchar(64),";
					strSql = strSql + "operuser varchar(64),";
					strSql = strSql + "dno int,";
					strSql = strSql + "dgid int,";
					// NOT NULL with a getdate() default lets inserts leave opertime out; the
					// column type date keeps only the day part.
					strSql = strSql + "opertime date NOT NULL DEFAULT (getdate()),";
					strSql = strSql + "querytime varchar(64)";
					strSql = strSql + ")";
					objDb.executeSqlNoQuery(strSql);
					
				}
				catch (Exception e1)
				{
					throw new EcityException("创建表" + tablename + "失败:" + e1.getMessage());
				}

			}
		}
	
	
	// 修改默认表达式
	protected void alterFieldDefault(String tablename, String name, String datatypename, String defval) throws EcityException
	{
		// A null or empty defval makes the method do nothing, so an existing default is neither
		// dropped nor replaced. Otherwise the steps run between workspace.startEdit and endEdit,
		// and any failure calls rollbackEdit and rethrows just the message.
		if (defval != null && !(defval.isEmpty()))
		{
			try
			{
				workspace.startEdit();
				// 先删除该字段原有的默认值约束，再重新增加
				String strSql = "select name from sysobjects t where id = (select cdefault from syscolumns where id = object_id(N'" + tablename
						+ "') and name='" + name + "')";
				DataTable dt = objDb.executeSql(strSql);
				if (dt.getRows().size() > 0)
				{
					// getString(0) reads the first column, the constraint name.
					strSql = "alter table " + tablename + " drop constraint " + dt.getRows().get(0).getString(0);
					objDb.executeSqlNoQuery(strSql);
				}
				if (datatypename.toLowerCase().contains("char"))
				{
					// Text types get quotes, so N/A becomes 'N/A'; numbers go in unquoted.
					defval = "'" + defval + "'";
				}
				strSql = "ALTER TABLE " + tablename + " add DEFAULT(" + defval + ") FOR " + name;
				this.objDb.executeSqlNoQuery(strSql);
				
				workspace.endEdit();
			}
			catch (Exception e)
			{
				workspace.rollbackEdit();
				throw new EcityException(e.getMessage());
			}
		}
	}
}

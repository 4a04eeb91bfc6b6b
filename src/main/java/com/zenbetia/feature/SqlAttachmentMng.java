/*
 * Stores one attachment row in attachTableName with a prepared insert, then returns the identity
 * value the database generated for that row. With no bytes the row is written without the data
 * column, and only dbtype 2 is accepted. With bytes the data column is added as a "byte"
 * parameter. Both paths stamp the current time and store the bare file name.
 */
package com.zenbetia.feature;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datatable.DataTable;
import com.zenbetia.define.server.option.AttachmentOption;
import com.zenbetia.exception.EcityException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SqlAttachmentMng extends AttachmentMng
{	
	/**
	 * @param workspace
	 * @param layerId
	 * @param workDir
	 * @param virtualDirectory
	 * @throws EcityException
	 */
	public SqlAttachmentMng(IWorkspace workspace, int layerId,
			String workDir, String virtualDirectory)
			throws EcityException
	{
		super(workspace, layerId, workDir, virtualDirectory);
	}
	
	
	/**
	 * @param workspace
	 * @param tablename
	 * @param workDir
	 * @param virtualDirectory
	 * @throws EcityException
	 */
	public SqlAttachmentMng(IWorkspace workspace, String tablename,
			String workDir, String virtualDirectory)
			throws EcityException
	{
		super(workspace, tablename, workDir, virtualDirectory);
	}

	
	@Override
	protected int insertAAttachment(AttachmentOption option, byte[] data) throws EcityException
	{
		int attachmentid = 0;
		String strSql = "";
		
		// Keeps only the text after the last platform separator; with no separator lastIndexOf
		// gives -1 and +1 makes it 0, so the whole name is kept, e.g. "a.txt" stays "a.txt".
		String filename = option.filename.substring(option.filename.lastIndexOf(File.separator) + 1);
		// The timestamp is sent as a formatted string parameter, not as a date type.
		String adddate = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date());
		int result = 0;
		if(data == null)
		{
			// 无数据时只允许文件方式存储（2）
			if(option.enumAttachmentDbType != 2)
			{
				throw new EcityException("param enumAttachmentDbType must is file!");
			}
			
			strSql = "insert into " + attachTableName + " (name,datasize,content_type,type,remark,adddate,dbtype,filename) values (?,?,?,?,?,?,?,?)";
			// The types array runs parallel to values and to the column list: the same position in
			// each must describe the same column.
			String[] types = {"string","int","string","string","string","string","int","string"};
			Object[] values = {option.name,(int)option.size,option.ContentType,option.type,option.remark,adddate,option.enumAttachmentDbType,filename};
			
			result = workspace.getDb().executePreparedSqlNoQuery(strSql, types, values);
		}
		else
		{
			strSql = "insert into " + attachTableName + " (name,datasize,data,content_type,type,remark,adddate,dbtype,filename) values (?,?,?,?,?,?,?,?,?)";
			
			String[] types = {"string","int","byte","string","string","string","string","int","string"};
			Object[] values = {option.name,(int)option.size,data,option.ContentType,option.type,option.remark,adddate,option.enumAttachmentDbType,filename};
			
			result = workspace.getDb().executePreparedSqlNoQuery(strSql, types, values);
		}
		// Zero affected rows is treated as failure before any id lookup, so a failed insert never
		// returns a stale identity.
		if(result==0)
		{
			throw new EcityException("insert a attachment fail!");
		}
		// @@IDENTITY yields the last identity value the session generated, and that value is taken
		// as the new attachment id.
		strSql = "select @@IDENTITY as 'gid'";
		DataTable dt = workspace.getDb().executeSql(strSql);
		attachmentid = dt.getRows().get(0).getInt("gid");
		
		return attachmentid;
	}
}

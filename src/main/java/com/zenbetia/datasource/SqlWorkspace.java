/*
 * Hands out the SQL-backed layer, table, network, log, geometry-meta and attachment objects of one
 * connection, building a new object on every call. Most of them share the inherited database
 * handle objDb. init builds the meta manager and stores it on the workspace. getNetFeatureClass
 * and getNetManager then read network metadata back through getMetaManager, so they rely on init
 * having stored it.
 */
package com.zenbetia.datasource;

import com.zenbetia.define.structs.DbMetaNetFeature;
import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.IAttachmentMng;
import com.zenbetia.feature.IFeatureClass;
import com.zenbetia.feature.SqlAttachmentMng;
import com.zenbetia.feature.SqlFeatureClass;
import com.zenbetia.feature.SqlNetFeatureClass;
import com.zenbetia.geometrymeta.IGeometryMeta;
import com.zenbetia.geometrymeta.SqlGeometryMeta;
import com.zenbetia.log.ILogManager;
import com.zenbetia.log.SqlLogManager;
import com.zenbetia.meta.IMetaManager;
import com.zenbetia.meta.SqlMetaManager;
import com.zenbetia.network.INetManager;
import com.zenbetia.network.SqlNetManager;
import com.zenbetia.table.ITableClass;
import com.zenbetia.table.SqlTableClass;

/// <summary>
/// SQL工作空间–操作图层级别
/// 将根据url和layername，造成FeatureWorkspace，对图层的curd操作
/// </summary>
public class SqlWorkspace extends Workspace
{
	/**
	 * Static factory that only forwards to the constructor, so each call opens a separate
	 * workspace and nothing is cached or shared between them.
	 */
	public static IWorkspace getInstance(ConnectionProperty conn) throws EcityException
	{
		return new SqlWorkspace(conn);
	}
	
    /// <summary>
    /// 工作空间
    /// </summary>
    /// <param name="conn">连接属性</param>
    public SqlWorkspace(ConnectionProperty conn) throws EcityException
    {
    	super(conn);
    }
    

    /// <summary>
    /// 初始化
    /// </summary>
    @Override
	protected void init() throws EcityException
    {
        // The meta manager receives both this workspace and the shared objDb handle, and is
        // initialised before it is stored, so later getters never see a half-built manager.
        IMetaManager metaMng = new SqlMetaManager(this, objDb);
        metaMng.init(true);
        // Stored on the workspace so that the network getters below, and any object holding this
        // workspace, can reach it through getMetaManager.
        this.setMetaManager(metaMng);
    }

    /// <summary>
    /// 获取图层
    /// </summary>
    /// <param name="featureName"></param>
    /// <returns></returns>
    
	public IFeatureClass getFeatureClass(String featureName) throws EcityException
    {
        return new SqlFeatureClass(this, featureName, objDb);
    }

	public ITableClass getTableClass(String tableName) throws EcityException
    {
        return new SqlTableClass(this, tableName);
    }
    @Override
	public IFeatureClass getNetFeatureClass(String net, int dno) throws EcityException
    {
    	// Metadata is chosen by network name plus dno, and the network layer takes its layer name,
    	// field list and dno from this record.
    	DbMetaNetFeature meta = this.getMetaManager().getNetFeatureMeta(net, dno);
        return new SqlNetFeatureClass(this, meta, objDb);
    }

    public INetManager getNetManager(String net) throws EcityException
    {
        // The network manager is given the whole database meta of the named network, fetched
        // through the stored meta manager.
        return new SqlNetManager(this, this.getMetaManager().getDbMeta(net), objDb);
    }
	@Override
	public ILogManager getLogManager(String net) 
	{
		return new SqlLogManager(this, net);
	}

	@Override
	public IGeometryMeta getGeometryMeta()
	{
		// Geometry metadata is read straight through objDb and does not hold the workspace.
		return new SqlGeometryMeta(objDb);
	}

	/* (non-Javadoc)
	 * @see com.zenbetia.datasource.IWorkspace#getAttachmentManager(int, java.lang.String, java.lang.String)
	 */
	public IAttachmentMng getAttachmentManager(int layerId, String workDir, String virtualDirectory) throws EcityException
	{
		return new SqlAttachmentMng(this, layerId, workDir, virtualDirectory);
	}
	@Override
	public IAttachmentMng getAttachmentManager(String tablename,
			String workDir, String virtualDirectory) throws EcityException
	{
		return new SqlAttachmentMng(this, tablename, workDir, virtualDirectory);
	}
}

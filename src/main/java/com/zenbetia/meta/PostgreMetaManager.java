/*
 * Passes the workspace and database handle unchanged to MetaManager, adding nothing.
 */
package com.zenbetia.meta;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.db.IECityDb;

/**
 * @name PostgreMeta管理器
 *
 */
public class PostgreMetaManager extends MetaManager  {
	public PostgreMetaManager(IWorkspace workspace, IECityDb db)
	{
		super(workspace, db);
	}
}

/*
 * Passes the workspace, database metadata and database handle unchanged to NetManager, adding
 * nothing.
 */
package com.zenbetia.network;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.db.IECityDb;
import com.zenbetia.define.structs.DbMetaInfo;

/**
 * @name Postgre网络管理器
 *
 */
public class PostgreNetManager extends NetManager {
	public PostgreNetManager(IWorkspace workspace, DbMetaInfo dbMeta, IECityDb db) {
		super(workspace, dbMeta, db);
	}
}

/*
 * Passes the workspace, metadata and database straight to NetManager for SQL-backed networks.
 */
package com.zenbetia.network;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.db.IECityDb;
import com.zenbetia.define.structs.DbMetaInfo;

public class SqlNetManager extends NetManager {
	public SqlNetManager(IWorkspace wsp, DbMetaInfo info, IECityDb db) {
		super(wsp, info, db);
	}

	
}

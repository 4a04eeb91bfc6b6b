/*
 * Passes the workspace and table prefix unchanged to LogManager, adding nothing.
 */
package com.zenbetia.log;

import com.zenbetia.datasource.IWorkspace;

/**
 * @name Postgre日志管理器
 *
 */
public class PostgreLogManager extends LogManager {

	public PostgreLogManager(IWorkspace workspace, String tablePrefix) {
		super(workspace, tablePrefix);
	}

}

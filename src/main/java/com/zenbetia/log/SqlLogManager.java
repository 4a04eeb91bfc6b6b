/*
 * Passes a workspace and network name straight to LogManager and adds nothing else.
 */
package com.zenbetia.log;

import com.zenbetia.datasource.IWorkspace;

public class SqlLogManager extends LogManager
{

	public SqlLogManager(IWorkspace workapce, String netName)
	{
		super(workapce, netName);
	}
}

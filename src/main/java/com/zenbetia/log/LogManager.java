/*
 * Appends one row per logged edit to the table named by netName plus _log, through the workspace's
 * connection.
 */
package com.zenbetia.log;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.exception.EcityException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogManager implements ILogManager {
    protected IWorkspace workspace;
    protected String netName;

    public LogManager(IWorkspace workspace, String netName) {
        this.workspace = workspace;
        this.netName = netName;
    }

    // 写入<net>_log
    public void appendLog(int opertype, String operdesc, int dno, long dgid)
            throws EcityException {
        // The time is formatted locally as text into querytime, while opertime is left to the
        // table's column default; only operdesc is bound as a parameter.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        workspace.getDb().executePreparedSqlNoQuery("insert into " + netName
                + "_log (opertype,operdesc,dno,dgid,querytime) values ("
                + opertype + ",?," + dno + "," + dgid + ",'" + now + "')",
                new String[] { "string" }, new Object[] { operdesc });
    }
}

/*
 * Base class for attachment managers. Constructing one makes sure the attachment table exists; if
 * a probe query fails, it creates the table with a fixed column layout. addAttachment then either
 * passes the bytes on or first writes them to a file in workDir and passes null. In both cases the
 * subclass's insertAAttachment does the actual row insert.
 */
package com.zenbetia.feature;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.define.server.option.AttachmentOption;
import com.zenbetia.exception.EcityException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class AttachmentMng implements IAttachmentMng {
    protected IWorkspace workspace;
    protected String attachTableName;
    protected String workDir;
    protected String virtualDirectory;

    public AttachmentMng(IWorkspace workspace, int layerId, String workDir,
            String virtualDirectory) throws EcityException {
        this(workspace, "ATTACHMENT_" + layerId, workDir, virtualDirectory);
    }

    public AttachmentMng(IWorkspace workspace, String tablename,
            String workDir, String virtualDirectory) throws EcityException {
        this.workspace = workspace;
        this.attachTableName = tablename;
        this.workDir = workDir;
        this.virtualDirectory = virtualDirectory;
        checkAndCreateAttachTable();
    }

    // 检查附件表, 不存在则创建
    private void checkAndCreateAttachTable() throws EcityException {
        // The condition 1>2 matches no rows, so the query only tests whether the table can be
        // read. Any exception, not only a missing table, leads to the CREATE.
        String strSql = "select count(*) from " + attachTableName + " where 1>2";
        try {
            workspace.getDb().executeSql(strSql);
        } catch (Exception e) {
            strSql = "CREATE TABLE " + attachTableName + "(";
            // IDENTITY(1,1) numbers gid automatically from 1 upward, so inserts need not supply
            // it.
            strSql = strSql + "gid int IDENTITY(1,1) NOT NULL,";
            strSql = strSql + "name varchar(256),";
            strSql = strSql + "datasize int,";
            strSql = strSql + "data image,";
            strSql = strSql + "content_type varchar(128),";
            strSql = strSql + "type varchar(64),";
            strSql = strSql + "remark varchar(256),";
            strSql = strSql + "adddate datetime,";
            strSql = strSql + "dbtype int,";
            strSql = strSql + "filename varchar(256)";
            strSql = strSql + ")";
            workspace.getDb().executeSqlNoQuery(strSql);
        }
    }

    protected abstract int insertAAttachment(AttachmentOption option,
            byte[] data) throws EcityException;

    // 2: 存为文件, 表里只记文件名; 否则存入表
    public int addAttachment(AttachmentOption option, byte[] data)
            throws EcityException {
        if (option.enumAttachmentDbType == 2) {
            // Only the last element of filename's path is kept, so a/b/report.pdf is written as
            // workDir/report.pdf. An existing file of that name is overwritten, and the table gets
            // no bytes for this attachment.
            File file = new File(workDir, new File(option.filename).getName());
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new EcityException(e.getMessage());
            }
            return insertAAttachment(option, null);
        }
        return insertAAttachment(option, data);
    }
}

/*
 * Base for a workspace that owns a single database connection: the constructor opens it, runs the
 * subclass init() hook and then loads spatial metadata through getGeometryMeta(). Edit sessions
 * map directly onto the connection's transaction calls.
 */
package com.zenbetia.datasource;

import com.zenbetia.db.ECityDb;
import com.zenbetia.db.IECityDb;
import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.IAttachmentMng;
import com.zenbetia.meta.IMetaManager;

public abstract class Workspace implements IWorkspace {
    protected IECityDb objDb = null;
    private IMetaManager metaManager = null;

    public Workspace(ConnectionProperty conn) throws EcityException {
        objDb = new ECityDb(conn);
        try {
            // init() runs from the superclass constructor, so subclass field initialisers have not
            // yet run when it executes.
            init();
            // 加载空间元数据
            getGeometryMeta().getGeometryMeta();
        } catch (EcityException e) {
            // 打不开则关闭连接; 用完的工作空间由getDb().close()关闭
            objDb.close();
            throw e;
        }
    }

    protected abstract void init() throws EcityException;

    public IMetaManager getMetaManager() {
        // Stays null until setMetaManager is called.
        return metaManager;
    }

    public void setMetaManager(IMetaManager metaManager) {
        this.metaManager = metaManager;
    }

    public IECityDb getDb() {
        return objDb;
    }

    public void startEdit() throws EcityException {
        // Switches the connection out of autocommit; endEdit or rollbackEdit switch it back on.
        objDb.beginTransaction();
    }

    public void endEdit() throws EcityException {
        objDb.commit();
    }

    public void rollbackEdit() throws EcityException {
        objDb.rollback();
    }

    public IAttachmentMng getAttachmentManager(int layerId, String workDir,
            String virtualDirectory) throws EcityException {
        // Both attachment-manager overloads always throw here.
        throw new EcityException("not supported");
    }

    public IAttachmentMng getAttachmentManager(String tablename,
            String workDir, String virtualDirectory) throws EcityException {
        throw new EcityException("not supported");
    }
}

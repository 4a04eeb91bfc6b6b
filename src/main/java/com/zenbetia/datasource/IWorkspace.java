/*
 * Entry point to a database workspace. It hands out feature classes by layer name or by net and
 * dno, per-net network and log managers, and attachment managers keyed by a layer id or a table
 * name. It also gives access to the geometry metadata, the metadata manager and the underlying
 * database, and startEdit, endEdit and rollbackEdit bracket edits.
 */
package com.zenbetia.datasource;

import com.zenbetia.db.IECityDb;
import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.IAttachmentMng;
import com.zenbetia.feature.IFeatureClass;
import com.zenbetia.geometrymeta.IGeometryMeta;
import com.zenbetia.log.ILogManager;
import com.zenbetia.meta.IMetaManager;
import com.zenbetia.network.INetManager;

public interface IWorkspace {
    IFeatureClass getFeatureClass(String layername) throws EcityException;

    IFeatureClass getNetFeatureClass(String net, int dno) throws EcityException;

    INetManager getNetManager(String net) throws EcityException;

    ILogManager getLogManager(String net);

    IGeometryMeta getGeometryMeta();

    /**
     * AttachmentMng's int constructor turns the id into the table name ATTACHMENT_<layerId>, so
     * layer 7 uses ATTACHMENT_7.
     */
    IAttachmentMng getAttachmentManager(int layerId, String workDir,
            String virtualDirectory) throws EcityException;

    IAttachmentMng getAttachmentManager(String tablename, String workDir,
            String virtualDirectory) throws EcityException;

    IMetaManager getMetaManager();

    IECityDb getDb();

    void startEdit() throws EcityException;

    void endEdit() throws EcityException;

    void rollbackEdit() throws EcityException;
}

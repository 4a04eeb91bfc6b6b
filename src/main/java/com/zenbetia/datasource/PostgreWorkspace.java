/*
 * Builds the PostgreSQL-backed helpers for one connection. The workspace sets up a meta manager
 * during init, and each getter creates a new feature class, net manager, log manager or geometry
 * meta over the shared objDb handle, without caching between calls. The net-aware getters read
 * their metadata through the meta manager that init stores.
 */
package com.zenbetia.datasource;

import com.zenbetia.define.structs.DbMetaNetFeature;
import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.IFeatureClass;
import com.zenbetia.feature.PostgreFeatureClass;
import com.zenbetia.feature.PostgreNetFeatureClass;
import com.zenbetia.geometrymeta.IGeometryMeta;
import com.zenbetia.geometrymeta.PostgreGeometryMeta;
import com.zenbetia.log.ILogManager;
import com.zenbetia.log.PostgreLogManager;
import com.zenbetia.meta.IMetaManager;
import com.zenbetia.meta.PostgreMetaManager;
import com.zenbetia.network.INetManager;
import com.zenbetia.network.PostgreNetManager;

public class PostgreWorkspace extends Workspace {
    public static IWorkspace getInstance(ConnectionProperty connectInfo)
            throws EcityException {
        return new PostgreWorkspace(connectInfo);
    }

    public PostgreWorkspace(ConnectionProperty connectInfo)
            throws EcityException {
        super(connectInfo);
    }

    /**
     * The manager runs its own init before it is stored, so anything later read through
     * getMetaManager has already been initialised.
     */
    protected void init() throws EcityException {
        IMetaManager metaManager = new PostgreMetaManager(this, objDb);
        metaManager.init();
        setMetaManager(metaManager);
    }

    @Override
    public IFeatureClass getFeatureClass(String layername)
            throws EcityException {
        return new PostgreFeatureClass(this, layername, objDb);
    }

    @Override
    public IFeatureClass getNetFeatureClass(String netname, int dno)
            throws EcityException {
        // The layer name and field list come from the net metadata for this net name and dno,
        // rather than from a plain layer name as in getFeatureClass.
        DbMetaNetFeature meta = getMetaManager()
                .getNetFeatureMeta(netname, dno);
        return new PostgreNetFeatureClass(this, meta, objDb);
    }

    @Override
    public INetManager getNetManager(String netname) throws EcityException {
        return new PostgreNetManager(this, getMetaManager()
                .getDbMeta(netname), objDb);
    }

    @Override
    public ILogManager getLogManager(String netname) {
        return new PostgreLogManager(this, netname);
    }

    @Override
    public IGeometryMeta getGeometryMeta() {
        return new PostgreGeometryMeta(objDb);
    }
}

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
        IWorkspace workspace = new PostgreWorkspace(connectInfo);

        return workspace;
    }

    public PostgreWorkspace(ConnectionProperty connectInfo)
            throws EcityException {
        super(connectInfo);
    }

    protected void init() throws EcityException {
        IMetaManager metaManager = new PostgreMetaManager(this, objDb);
        metaManager.init();
        setMetaManager(metaManager);
    }

    @Override
    public IFeatureClass getFeatureClass(String layername)
            throws EcityException {
        IFeatureClass fc = new PostgreFeatureClass(this, layername, objDb);

        return fc;
    }

    @Override
    public IFeatureClass getNetFeatureClass(String netname, int layertype)
            throws EcityException {
        DbMetaNetFeature meta = getMetaManager()
                .getNetFeatureMeta(netname, layertype);
        IFeatureClass fc = new PostgreNetFeatureClass(this, meta, objDb);

        return fc;
    }

    @Override
    public INetManager getNetManager(String netname) throws EcityException {
        INetManager netManager = new PostgreNetManager(this, getMetaManager()
                .getDbMeta(netname), objDb);

        return netManager;
    }

    @Override
    public ILogManager getLogManager(String logName) {
        ILogManager logManager = new PostgreLogManager(this, logName);

        return logManager;
    }

    @Override
    public IGeometryMeta getGeometryMeta() {
        IGeometryMeta geometryMeta = new PostgreGeometryMeta(objDb);

        return geometryMeta;
    }
}

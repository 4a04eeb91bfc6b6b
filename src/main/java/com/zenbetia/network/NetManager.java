/*
 * Keeps a workspace, a net's DbMetaInfo and a database handle, as given, in protected fields for
 * subclasses; it defines no behaviour of its own.
 */
package com.zenbetia.network;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.db.IECityDb;
import com.zenbetia.define.structs.DbMetaInfo;

public class NetManager implements INetManager {
    protected IWorkspace workspace;
    protected DbMetaInfo dbMeta;
    protected IECityDb objDb;

    public NetManager(IWorkspace workspace, DbMetaInfo dbMeta, IECityDb objDb) {
        this.workspace = workspace;
        this.dbMeta = dbMeta;
        this.objDb = objDb;
    }
}

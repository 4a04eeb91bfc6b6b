/*
 * Metadata operations per net: init with or without a check flag, createNet with an SRID, and
 * adding a DbMetaNetFeature, which returns an int. It also reads one layer's metadata by net and
 * dno, or a whole net's DbMetaInfo.
 */
package com.zenbetia.meta;

import com.zenbetia.define.structs.DbMetaInfo;
import com.zenbetia.define.structs.DbMetaNetFeature;
import com.zenbetia.exception.EcityException;

public interface IMetaManager {
    void init() throws EcityException;

    void init(boolean check) throws EcityException;

    void createNet(String net, int srid) throws EcityException;

    int addNetFeatureClass(String net, DbMetaNetFeature meta)
            throws EcityException;

    DbMetaNetFeature getNetFeatureMeta(String net, int dno)
            throws EcityException;

    DbMetaInfo getDbMeta(String net) throws EcityException;
}

/*
 * Metadata of one net: its name and its list of DbMetaNetFeature entries. IMetaManager.getDbMeta
 * returns one, and NetManager keeps one. The setter stores the list it is given, without copying
 * it.
 */
package com.zenbetia.define.structs;

import java.util.List;

public class DbMetaInfo {
    private String netName;
    private List<DbMetaNetFeature> listFeature;

    public String getNetName() {
        return netName;
    }

    public void setNetName(String netName) {
        this.netName = netName;
    }

    public List<DbMetaNetFeature> getListFeature() {
        return listFeature;
    }

    public void setListFeature(List<DbMetaNetFeature> listFeature) {
        this.listFeature = listFeature;
    }
}

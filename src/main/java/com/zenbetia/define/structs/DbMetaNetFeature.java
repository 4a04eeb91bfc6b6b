/*
 * Mutable bean recording one feature class of a net as metadata: the net and layer names, dno with
 * its dname and dalias, a geometry type code, bs_prop, cnn_num and its field list.
 * IMetaManager.addNetFeatureClass takes one, and getNetFeatureMeta returns one for a net and dno
 * pair. IWorkspace.getNetFeatureClass uses the same pair to select a feature class.
 */
package com.zenbetia.define.structs;

import java.util.List;

public class DbMetaNetFeature {
    private String netName;
    private String layername;
    private int dno;
    private String dname;
    private String dalias;
    private int geo_type;
    private int bs_prop;
    private int cnn_num;
    /**
     * Stored by reference, as passed to setListField; it stays null until that setter is called.
     */
    private List<DbMetaField> listField;

    public String getNetName() {
        return netName;
    }

    public void setNetName(String netName) {
        this.netName = netName;
    }

    public String getLayername() {
        return layername;
    }

    public void setLayername(String layername) {
        this.layername = layername;
    }

    public int getDno() {
        return dno;
    }

    public void setDno(int dno) {
        this.dno = dno;
    }

    public String getDname() {
        return dname;
    }

    public void setDname(String dname) {
        this.dname = dname;
    }

    public String getDalias() {
        return dalias;
    }

    public void setDalias(String dalias) {
        this.dalias = dalias;
    }

    public int getGeo_type() {
        return geo_type;
    }

    public void setGeo_type(int geo_type) {
        this.geo_type = geo_type;
    }

    public int getBs_prop() {
        return bs_prop;
    }

    public void setBs_prop(int bs_prop) {
        this.bs_prop = bs_prop;
    }

    public int getCnn_num() {
        return cnn_num;
    }

    public void setCnn_num(int cnn_num) {
        this.cnn_num = cnn_num;
    }

    public List<DbMetaField> getListField() {
        return listField;
    }

    public void setListField(List<DbMetaField> listField) {
        this.listField = listField;
    }
}

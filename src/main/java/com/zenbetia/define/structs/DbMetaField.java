/*
 * Mutable bean describing one table field as metadata: name, numeric type code and type name,
 * precision, scale, and default value as text. DbMetaNetFeature holds a list of these,
 * IFeatureClass.getFields returns them, and IGeometryMeta.createFeatureClass takes them. Unset
 * ints stay 0 and unset strings stay null.
 */
package com.zenbetia.define.structs;

public class DbMetaField {
    private String name;
    private int datatype;
    private String dataTypeName;
    private int precision;
    private int scale;
    private String defval;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDatatype() {
        return datatype;
    }

    public void setDatatype(int datatype) {
        this.datatype = datatype;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public void setDataTypeName(String dataTypeName) {
        this.dataTypeName = dataTypeName;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getDefval() {
        return defval;
    }

    public void setDefval(String defval) {
        this.defval = defval;
    }
}

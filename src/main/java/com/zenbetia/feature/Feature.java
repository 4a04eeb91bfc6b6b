/*
 * A Record that also carries a geometry. It lists the field names passed to setValue, each once,
 * in the order they were first set.
 */
package com.zenbetia.feature;

import com.zenbetia.geometry.Geometry;
import com.zenbetia.table.Record;

import java.util.ArrayList;
import java.util.List;

public class Feature extends Record {
    private Geometry geometry;
    // setValue设置过的字段, 各一次
    public List<String> updateAtts = new ArrayList<String>();

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public void setValue(String name, Object value) {
        super.setValue(name, value);
        // Names are compared as passed, so setting "Name" and then "NAME" lists both, although
        // Record stores them under one lower-cased key.
        if (!updateAtts.contains(name)) {
            updateAtts.add(name);
        }
    }
}

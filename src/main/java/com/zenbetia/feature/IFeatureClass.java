/*
 * Operations on one feature class. append returns a long id, and update, updateAtt and
 * updateGeometry take an oid and a Feature. search, queryIds, getFeatureCount and
 * updatePartAttByFilter select features through a QueryFilter, getExtent gives the bounding
 * Envelope, and getFields gives the field metadata. queryIds returns Integer ids, while the other
 * methods use long oids.
 */
package com.zenbetia.feature;

import com.zenbetia.define.structs.DbMetaField;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;

import java.util.List;

public interface IFeatureClass {
    long append(Feature feature) throws EcityException;

    void update(long oid, Feature feature) throws EcityException;

    void updateAtt(long oid, Feature feature) throws EcityException;

    void updateGeometry(long oid, Feature feature) throws EcityException;

    void delete(long oid) throws EcityException;

    List<Feature> search(QueryFilter filter) throws EcityException;

    List<Integer> queryIds(QueryFilter filter) throws EcityException;

    int getFeatureCount(QueryFilter filter) throws EcityException;

    void updatePartAttByFilter(List<String> names, List<Object> values,
            QueryFilter filter) throws EcityException;

    Envelope getExtent() throws EcityException;

    List<DbMetaField> getFields();
}

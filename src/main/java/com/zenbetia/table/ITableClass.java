/*
 * Appends one Record and returns a long id, the table counterpart of IFeatureClass.append.
 */
package com.zenbetia.table;

import com.zenbetia.exception.EcityException;

public interface ITableClass {
    long append(Record record) throws EcityException;
}

/*
 * Records one log entry from an operation type code, a description, a dno and a dgid.
 */
package com.zenbetia.log;

import com.zenbetia.exception.EcityException;

public interface ILogManager {
    void appendLog(int opertype, String operdesc, int dno, long dgid)
            throws EcityException;
}

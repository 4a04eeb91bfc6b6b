/*
 * Interface with no methods; NetManager implements it.
 */
package com.zenbetia.network;

public interface INetManager {
}

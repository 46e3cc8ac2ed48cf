/*
 * Wraps one ZooKeeper call returning T, so the work can be passed as a value and its exceptions
 * propagate to the caller.
 */
package com.ellatia.haxwell.util;

import org.apache.zookeeper.KeeperException;

public interface ZooKeeperOperation<T> {
    T execute() throws KeeperException, InterruptedException;
}

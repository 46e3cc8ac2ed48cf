/*
 * Adds nothing to ReplicationSource and behaves exactly like the class it extends.
 */
package com.ellatia.haxwell;

import org.apache.hadoop.hbase.replication.regionserver.ReplicationSource;

public class HaxwellReplicationSource extends ReplicationSource {
}

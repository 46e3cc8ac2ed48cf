/*
 * Contract for deriving a byte payload from a row key and one cell of that row.
 */
package com.ellatia.haxwell.api;

import org.apache.hadoop.hbase.KeyValue;

public interface HaxwellEventDataExtractor {
    byte[] extract(byte[] row, KeyValue entry);
}

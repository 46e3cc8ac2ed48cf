/*
 * Publishes row changes on an HBase region to a Kafka topic as JSON events. start reads the
 * haxwell.* settings and builds the producer, and stop closes it. postPut, and postDelete when
 * deletes are enabled, pass the row key, the column map of the mutation and an operation label to
 * sendData. sendData adds the table name and sends one message keyed by row.
 */
package com.ellatia.haxwell;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.JsonMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaxwellRegionObserver extends BaseRegionObserver {
    private static final Logger log = LoggerFactory.getLogger(HaxwellRegionObserver.class);

    /**
     * Built in start and used by every send until stop closes it.
     */
    private KafkaMessageProducer messageProducer;
    private String topic;
    private boolean enableDelete;


    @Override
    public void start(CoprocessorEnvironment e) throws IOException {
        // This key has no default, so if it is unset a null broker list is passed on to the
        // producer.
        String brokers = e.getConfiguration().get("haxwell.kafka.bootstrap.servers");
        String acks = e.getConfiguration().get("haxwell.kafka.acks", "all");
        int retries = e.getConfiguration().getInt("haxwell.kafka.retries", 3);
        int batchSize = e.getConfiguration().getInt("haxwell.kafka.batch.size", 1);
        int autoCommitInterval = e.getConfiguration().getInt("haxwell.kafka.autocommit.interval.ms", 30000);

        // The topic has no default either; an unset key leaves it null for every send.
        topic = e.getConfiguration().get("haxwell.kafka.topic");
        // Deletes are published only when this is true; otherwise postDelete sends nothing.
        enableDelete = e.getConfiguration().getBoolean("haxwell.delete.enable", false);

        messageProducer = new KafkaMessageProducer(brokers, acks, retries, batchSize, autoCommitInterval);
    }

    @Override
    public void stop(CoprocessorEnvironment e) throws IOException {
        messageProducer.close();
    }

    @Override
    public void postPut(ObserverContext<RegionCoprocessorEnvironment> e, Put put, WALEdit edit, Durability durability) throws IOException {
        // Integer.MAX_VALUE lifts the column limit of toMap, so every column of the Put goes into
        // the event. toStringBinary escapes non-printable key bytes, so the row key can serve as a
        // string id and message key.
        sendData(e, Bytes.toStringBinary(put.getRow()), put.toMap(Integer.MAX_VALUE), "PUT");
    }

    @Override
    public void postDelete(ObserverContext<RegionCoprocessorEnvironment> e, Delete delete, WALEdit edit, Durability durability) throws IOException {
        if (enableDelete) {
            sendData(e, Bytes.toStringBinary(delete.getRow()), delete.toMap(Integer.MAX_VALUE), "DELETE");
        }
    }

    private void sendData(ObserverContext<RegionCoprocessorEnvironment> e, String id, Map<String, Object> data, String operation) throws IOException {
        //Get table name
        String tableName = e.getEnvironment().getRegion().getTableDesc().getNameAsString();

        //Some logging
        if (log.isDebugEnabled()) {
            // The guard skips serializing the map to JSON when debug logging is off.
            log.debug("Table Name: {} | Data: {}", tableName, JsonMapper.writeMapAsString(data));
        }

        try {
            // The row key is also the Kafka message key. The payload is one JSON object with
            // table, operation, id and data fields, e.g.
            // {"table":"t1","operation":"PUT","id":"r1","data":{...}}.
            messageProducer.send(topic, id,
                    JsonMapper.writeMapAsString(
                            ImmutableMap.<String, Object>builder()
                                    .put("table", tableName)
                                    .put("operation", operation)
                                    .put("id", id)
                                    .put("data", data)
                                    .build()));
        } catch (Exception ex) {
            log.error("Error sending event to Kafka", ex);
            // Rethrowing as IOException lets the failure leave postPut or postDelete instead of
            // being swallowed.
            throw new IOException(ex);
        }
    }
}

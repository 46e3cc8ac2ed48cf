/*
 * Publishes string-keyed JSON messages to Kafka through one producer built from the given
 * settings; callers send records one at a time and call close when they are done.
 */
package com.ellatia.haxwell;

import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

public class KafkaMessageProducer {
    private final KafkaProducer<String, String> producer;

    public KafkaMessageProducer(String brokers, String acks, int retries, int batchSize, int autoCommitInterval) {
        producer = new KafkaProducer<>(Map.of("bootstrap.servers", brokers, "acks", acks, "retries", retries,
                "batch.size", batchSize, "auto.commit.interval.ms", autoCommitInterval), new StringSerializer(), new StringSerializer());
    }

    public void send(String topic, String id, String json) throws Exception {
        // Blocking on get makes each send wait for the broker's acknowledgement, so a failed
        // delivery throws here instead of being dropped.
        producer.send(new ProducerRecord<>(topic, id, json)).get();
    }

    public void close() {
        producer.close();
    }
}

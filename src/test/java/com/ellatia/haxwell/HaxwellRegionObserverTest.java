/*
 * Tests HaxwellRegionObserver against one embedded Kafka node that all tests share, started before
 * them and closed after. Each test points the observer at that node through a mocked coprocessor
 * environment for a table named people, fires put and delete hooks, then reads the topic back or
 * expects the send to fail.
 */
package com.ellatia.haxwell;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.IOException;
import java.time.Duration;
import java.util.*;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.*;
import org.apache.hadoop.hbase.client.*;
import org.apache.hadoop.hbase.coprocessor.*;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.test.*;
import org.junit.jupiter.api.*;

class HaxwellRegionObserverTest {
    static KafkaClusterTestKit kafka;
    final HaxwellRegionObserver observer = new HaxwellRegionObserver();
    /**
     * Passing false skips the default resources, so only the keys that each test sets reach the
     * observer.
     */
    final Configuration conf = new Configuration(false);

    @BeforeAll
    static void startKafka() throws Exception {
        kafka = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build()).build();
        kafka.format();
        kafka.startup();
        kafka.waitForReadyBrokers();
    }

    @AfterAll
    static void stopKafka() throws Exception {
        kafka.close();
    }

    /**
     * Tests set their own keys before calling this, so the configuration is complete when the
     * observer starts.
     */
    ObserverContext<RegionCoprocessorEnvironment> start() throws IOException {
        conf.set("haxwell.kafka.bootstrap.servers", kafka.bootstrapServers());
        RegionCoprocessorEnvironment env = mock(RegionCoprocessorEnvironment.class);
        Region region = mock(Region.class);
        when(env.getConfiguration()).thenReturn(conf);
        when(env.getRegion()).thenReturn(region);
        when(region.getTableDesc()).thenReturn(new HTableDescriptor(TableName.valueOf("people")));
        observer.start(env);
        return ObserverContext.createAndPrepare(env, null);
    }

    @Test
    void putsAndDeletesBecomeEventsKeyedByRow() throws IOException {
        conf.set("haxwell.kafka.topic", "events");
        conf.set("haxwell.delete.enable", "true");
        var context = start();
        observer.postPut(context, new Put("r1".getBytes()), null, null);
        observer.postPut(context, new Put("r2".getBytes()), null, null);
        observer.postDelete(context, new Delete("r1".getBytes()), null, null);
        var partitions = List.of(new TopicPartition("events", 0));
        List<String> read = new ArrayList<>();
        try (var consumer = new KafkaConsumer<String, String>(kafka.clientProperties(), new StringDeserializer(), new StringDeserializer())) {
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            // At most 100 polls of 300 ms each, about 30 seconds, stopping early once all three
            // events have arrived.
            for (int polls = 0; read.size() < 3 && polls < 100; polls++) {
                // Each record becomes its key followed by the operation and id taken from the JSON
                // value, so key r1 with value
                // {"table":"people","operation":"PUT","id":"r1","data":{}} reads as "r1 PUT r1".
                consumer.poll(Duration.ofMillis(300)).forEach(r -> read.add(r.key() + r.value().replaceAll("\\{\"table\":\"people\",\"operation\":\"(\\w+)\",\"id\":\"(\\w+)\",\"data\":\\{.*}", " $1 $2")));
            }
        }
        assertEquals(List.of("r1 PUT r1", "r2 PUT r2", "r1 DELETE r1"), read);
        observer.stop(null);
        // Once the observer has stopped, a further put is expected to fail as an IOException.
        assertThrows(IOException.class, () -> observer.postPut(context, new Put("r3".getBytes()), null, null));
    }

    @Test
    void deletesAreSkippedByDefaultAndAFailedSendIsAnIOException() throws IOException {
        var context = start();
        // Deletes are off unless haxwell.delete.enable is set, so this call is expected to return
        // without sending.
        observer.postDelete(context, new Delete("r1".getBytes()), null, null);
        // Without haxwell.kafka.topic set, this put is expected to fail its send and report the
        // failure as an IOException.
        assertThrows(IOException.class, () -> observer.postPut(context, new Put("r1".getBytes()), null, null));
    }
}

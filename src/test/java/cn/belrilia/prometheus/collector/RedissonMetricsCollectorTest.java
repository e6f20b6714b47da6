/*
 * Runs the Redisson collector against a real Redis client and checks the per-node connection
 * gauges: the node tag, the idle connections opened at startup, and how active and idle counts
 * move while a blocking command holds a connection. A second test hands the collector a mock
 * client and requires the context to start with no connection gauges.
 */
package cn.belrilia.prometheus.collector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RFuture;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * Needs a Redis server on 127.0.0.1:6379, as .ci/run starts it.
 */
class RedissonMetricsCollectorTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withBean(SimpleMeterRegistry.class)
            .withBean(RedissonMetricsCollector.class);

    private static RedissonClient redisson() {
        Config config = new Config();
        // A minimum of 2 idle connections makes the pool open two at startup, which the first
        // gauge checks expect; 4 caps the pool.
        config.useSingleServer().setAddress("redis://127.0.0.1:6379")
                .setConnectionMinimumIdleSize(2).setConnectionPoolSize(4);
        return Redisson.create(config);
    }

    /**
     * No tag is given, which works because a single-server client has one node.
     */
    private static double gauge(MeterRegistry registry, String name) {
        return registry.get(name).gauge().value();
    }

    @Test
    void countsConnectionsPerNode() {
        runner.withBean(RedissonClient.class, RedissonMetricsCollectorTest::redisson, d -> d.setDestroyMethodName("shutdown"))
                .run(context -> {
                    MeterRegistry registry = context.getBean(MeterRegistry.class);
                    assertThat(registry.get("redisson.connections.node_conns").gauge().getId().getTag("node")).endsWith(":6379");
                    assertThat(gauge(registry, "redisson.connections.node_conns")).isEqualTo(2);
                    assertThat(gauge(registry, "redisson.connections.node_idle")).isEqualTo(2);
                    assertThat(gauge(registry, "redisson.connections.node_active")).isZero();

                    // A blocking poll holds a connection until it returns.
                    RFuture<Object> poll = context.getBean(RedissonClient.class).getBlockingQueue("empty").pollAsync(2, TimeUnit.SECONDS);
                    // Waits up to 200 × 10 ms, about 2 s, for the poll to take a connection,
                    // within the poll's own 2 s timeout.
                    for (int i = 0; i < 200 && gauge(registry, "redisson.connections.node_active") == 0; i++) {
                        Thread.sleep(10);
                    }
                    assertThat(gauge(registry, "redisson.connections.node_active")).isEqualTo(1);
                    // The held connection moved from idle to active, so idle plus one still equals
                    // the node's total.
                    assertThat(gauge(registry, "redisson.connections.node_idle") + 1)
                            .isEqualTo(gauge(registry, "redisson.connections.node_conns"));
                    // Waits for the poll to time out so its connection is back before the client
                    // shuts down.
                    poll.toCompletableFuture().join();
                });
    }

    @Test
    void failedConnectionManagerLookupLeavesNoGauges() {
        // A Mockito mock answers with defaults, so the collector cannot reach a connection
        // manager; startup must still succeed.
        runner.withBean(RedissonClient.class, () -> mock(RedissonClient.class)).run(context -> {
            assertThat(context).hasNotFailed();
            assertThat(context.getBean(MeterRegistry.class).find("redisson.connections.node_conns").gauges()).isEmpty();
        });
    }
}

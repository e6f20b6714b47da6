/*
 * Obtains Redisson's internal ConnectionManager by reflection and, for each master/slave entry,
 * registers gauges for active, idle and total connection counts tagged with the node address. The
 * constructor only stores its arguments, and the work happens in init. Any exception during lookup
 * or registration is swallowed, so the application starts even if none of these meters exist.
 */
package cn.belrilia.prometheus.collector;

import cn.hutool.core.convert.Convert;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

import org.redisson.api.RedissonClient;
import org.redisson.connection.ClientConnectionsEntry;
import org.redisson.connection.ConnectionManager;
import org.redisson.connection.MasterSlaveEntry;

/**
 * Redisson指标收集器
 */
public class RedissonMetricsCollector {

    private final MeterRegistry meterRegistry;

    private final RedissonClient redissonClient;

    public RedissonMetricsCollector(MeterRegistry meterRegistry, RedissonClient redissonClient) {
        this.meterRegistry = meterRegistry;
        // Nothing is registered here; registration waits for init.
        this.redissonClient = redissonClient;
    }

    @PostConstruct
    public void init() {
        // The catch wraps the whole loop. An exception on one node therefore stops registration
        // for the nodes after it, while meters already registered for earlier nodes remain.
        try {
            ConnectionManager connectionManager = getConnectionManagerViaReflection();
            // 注册每节点指标
            registerPerNodeMetrics(connectionManager);
        } catch (Exception ignore) {
        }
    }

    /**
     * First tries the public getServiceManager and then getConnectionManager methods. Only a
     * NoSuchMethodException from that route leads to the fallback, a declared field named
     * connectionManager on the client's concrete class. getDeclaredField does not search
     * superclasses, and other exceptions from the first route propagate without the field being
     * tried.
     */
    private ConnectionManager getConnectionManagerViaReflection() throws Exception {
        // 尝试多种方式获取ConnectionManager
        try {
            // 首先尝试getServiceManager().getConnectionManager()
            Method getServiceManager = redissonClient.getClass().getMethod("getServiceManager");
            Object serviceManager = getServiceManager.invoke(redissonClient);

            Method getConnectionManager = serviceManager.getClass().getMethod("getConnectionManager");
            return (ConnectionManager) getConnectionManager.invoke(serviceManager);
        } catch (NoSuchMethodException e) {
            // 尝试直接访问ConnectionManager字段
            try {
                Field connectionManagerField = redissonClient.getClass().getDeclaredField("connectionManager");
                connectionManagerField.setAccessible(true);
                return (ConnectionManager) connectionManagerField.get(redissonClient);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to access ConnectionManager", ex);
            }
        }
    }

    /**
     * Entries are read once, so an entry that appears later gets no gauges. Active connections are
     * all connections minus free ones: 24 total with 20 free gives 4.
     */
    private void registerPerNodeMetrics(ConnectionManager manager) {
        // 获取每个节点的连接信息
        Collection<MasterSlaveEntry> entries = manager.getEntrySet();
        for (MasterSlaveEntry entry : entries) {
            ClientConnectionsEntry connEntry = entry.getEntry();
            // The address string is the only tag, so entries are told apart solely by node, and
            // two entries with the same address would collide.
            String nodeId = entry.getClient().getAddr().toString();

            // 节点活动连接数
            Gauge.builder("redisson.connections.node_active", connEntry,
                            c -> {
                                return Convert.toDouble(c.getConnectionsHolder().getAllConnections().size()
                                        - c.getConnectionsHolder().getFreeConnections().size());
                            })
                    .tag("node", nodeId)
                    .description("节点活跃连接数")
                    .baseUnit("connections")
                    .register(meterRegistry);

            // 节点空闲连接数
            Gauge.builder("redisson.connections.node_idle", connEntry,
                            c -> c.getConnectionsHolder().getFreeConnections().size())
                    .tag("node", nodeId)
                    .description("节点空闲连接数")
                    .baseUnit("connections")
                    .register(meterRegistry);

            // 节点连接数
            Gauge.builder("redisson.connections.node_conns", connEntry,
                            c -> c.getConnectionsHolder().getAllConnections().size())
                    .tag("node", nodeId)
                    .description("节点等待线程数")
                    .baseUnit("threads")
                    .register(meterRegistry);
        }
    }
}

/*
 * Finds the DataSource beans in the Spring context that are Druid pools, either directly or as the
 * target of a DelegatingDataSource, and registers Micrometer meters for each one, tagged with pool
 * set to the bean name. All of this runs once, from the constructor. registerMetrics walks the
 * beans, isDruidDataSource filters them, unwrapDruidDataSource extracts the pool, and
 * bindDruidMetrics registers the pool gauges and then the SQL statistics meters. Each meter reads
 * the pool's current counters when it is sampled instead of storing a value.
 */
package cn.belrilia.prometheus.collector;

import com.alibaba.druid.pool.DruidDataSource;

import io.micrometer.core.instrument.FunctionCounter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.TimeGauge;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * 数据库连接池指标收集器
 */
public class DruidDataSourceMetricsCollector {

    private final MeterRegistry meterRegistry;
    private final ApplicationContext applicationContext;

    public DruidDataSourceMetricsCollector(MeterRegistry meterRegistry, ApplicationContext applicationContext) {
        this.meterRegistry = meterRegistry;
        this.applicationContext = applicationContext;
        // Both fields must be assigned before this call because registerMetrics reads them. Beans
        // are scanned only here, so a DataSource defined later is not instrumented.
        registerMetrics();
    }

    private void registerMetrics() {
        // The map key is the bean name, which becomes the pool tag, so several Druid pools produce
        // separate series under the same meter names.
        Map<String, DataSource> dataSources = applicationContext.getBeansOfType(DataSource.class);
        dataSources.forEach((beanName, dataSource) -> {
            if (isDruidDataSource(dataSource)) {
                bindDruidMetrics(unwrapDruidDataSource(dataSource), beanName);
            }
        });
    }

    /**
     * Looks through only one level of wrapping. A DelegatingDataSource whose target is itself
     * another delegate is not treated as Druid, even if Druid sits deeper.
     */
    private boolean isDruidDataSource(DataSource dataSource) {
        return dataSource instanceof DruidDataSource ||
                (dataSource instanceof DelegatingDataSource &&
                        ((DelegatingDataSource) dataSource).getTargetDataSource() instanceof DruidDataSource);
    }

    /**
     * Applies the same two cases as isDruidDataSource. registerMetrics calls it only after that
     * check passes, so the throw is reached only by input the check would reject.
     */
    private DruidDataSource unwrapDruidDataSource(DataSource dataSource) {
        if (dataSource instanceof DruidDataSource) {
            return (DruidDataSource) dataSource;
        }
        if (dataSource instanceof DelegatingDataSource) {
            DataSource target = ((DelegatingDataSource) dataSource).getTargetDataSource();
            if (target instanceof DruidDataSource) {
                return (DruidDataSource) target;
            }
        }
        throw new IllegalArgumentException("DataSource is not a DruidDataSource");
    }

    /**
     * Pool gauges are registered before SQL meters; the two groups are independent and share only
     * the pool object and tag.
     */
    private void bindDruidMetrics(DruidDataSource dataSource, String beanName) {
        bindConnectionPoolMetrics(dataSource, beanName);
        bindSqlExecutionMetrics(dataSource, beanName);
    }

    /**
     * total is active plus pooling, so 15 active and 5 pooled gives 20. The usage ratio divides
     * active by maxActive, so 15 of 20 gives 0.75. A maxActive of 0 or less yields 0 instead of
     * dividing by zero.
     */
    private void bindConnectionPoolMetrics(DruidDataSource dataSource, String beanName) {
        // 活动连接数
        Gauge.builder("druid.connections.active", dataSource, DruidDataSource::getActiveCount)
                .tag("pool", beanName)
                .description("活动连接数")
                .register(meterRegistry);

        // 空闲连接数
        Gauge.builder("druid.connections.idle", dataSource, DruidDataSource::getPoolingCount)
                .tag("pool", beanName)
                .description("空闲连接数")
                .register(meterRegistry);

        // 最大连接数
        Gauge.builder("druid.connections.max", dataSource, DruidDataSource::getMaxActive)
                .tag("pool", beanName)
                .description("最大连接数")
                .register(meterRegistry);

        // 最小空闲连接数
        Gauge.builder("druid.connections.min_idle", dataSource, DruidDataSource::getMinIdle)
                .tag("pool", beanName)
                .description("最小空闲连接数")
                .register(meterRegistry);

        // 等待线程数
        Gauge.builder("druid.connections.waiting", dataSource, DruidDataSource::getWaitThreadCount)
                .tag("pool", beanName)
                .description("T等待线程数")
                .register(meterRegistry);

        // 连接池总连接数
        Gauge.builder("druid.connections.total", dataSource,
                        ds -> ds.getActiveCount() + ds.getPoolingCount())
                .tag("pool", beanName)
                .description("池中连接总数")
                .register(meterRegistry);

        // 连接使用率
        Gauge.builder("druid.connections.usage.ratio", dataSource,
                        ds -> ds.getMaxActive() > 0 ?
                                (double) ds.getActiveCount() / ds.getMaxActive() : 0)
                .tag("pool", beanName)
                .description("连接使用率")
                .register(meterRegistry);
    }

    /**
     * The execute count is a FunctionCounter because the statement count only grows, and the total
     * time is a TimeGauge in milliseconds. The average is total over count, so 4,500 ms across 300
     * statements gives 15.0, and a count of 0 gives 0. Each lambda fetches getDataSourceStat
     * afresh on every sample.
     */
    private void bindSqlExecutionMetrics(DruidDataSource dataSource, String beanName) {
        // SQL执行次数
        FunctionCounter.builder("druid.sql.execute.count", dataSource,
                        ds -> ds.getDataSourceStat().getStatementStat().getExecuteCount())
                .tag("pool", beanName)
                .description("Total SQL statements executed")
                .register(meterRegistry);

        // SQL执行时间总和
        TimeGauge.builder("druid.sql.execute.time.total", dataSource,
                        TimeUnit.MILLISECONDS,
                        ds -> ds.getDataSourceStat().getStatementStat().getExecuteMillisTotal())
                .tag("pool", beanName)
                .description("Total time spent executing SQL (ms)")
                .register(meterRegistry);

        // SQL执行平均时间
        Gauge.builder("druid.sql.execute.time.avg", dataSource,
                        ds -> ds.getDataSourceStat().getStatementStat().getExecuteCount() > 0 ?
                                (double) ds.getDataSourceStat().getStatementStat().getExecuteMillisTotal() /
                                        ds.getDataSourceStat().getStatementStat().getExecuteCount() : 0)
                .tag("pool", beanName)
                .description("Average SQL execution time (ms)")
                .register(meterRegistry);
    }
}

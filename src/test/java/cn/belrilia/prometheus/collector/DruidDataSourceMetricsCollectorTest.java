/*
 * Checks that the Druid collector binds meters only to DataSource beans that are a Druid pool or a
 * Druid pool in one DelegatingDataSource, skipping a plain H2 source and a pool wrapped twice. It
 * then opens real connections and runs statements on an in-memory pool, and compares the meters
 * tagged with the pool name against Druid's own connection counts and statement statistics.
 */
package cn.belrilia.prometheus.collector;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.druid.pool.DruidDataSource;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.datasource.DelegatingDataSource;

class DruidDataSourceMetricsCollectorTest {

    /**
     * Each pool gets its own H2 database and at most 4 active connections; it is initialised here
     * because the bean supplier cannot throw SQLException, so the checked exception is rethrown
     * unchecked.
     */
    private static DruidDataSource pool(String name) {
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setUrl("jdbc:h2:mem:" + name);
        dataSource.setMaxActive(4);
        try {
            dataSource.setFilters("stat");
            dataSource.init();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return dataSource;
    }

    /**
     * get fails the test if no gauge has this name and pool tag.
     */
    private static double gauge(MeterRegistry registry, String name, String pool) {
        return registry.get(name).tag("pool", pool).gauge().value();
    }

    @Test
    void bindsConnectionAndSqlMetersOfDruidPoolsOnly() {
        JdbcDataSource plain = new JdbcDataSource();
        plain.setURL("jdbc:h2:mem:plain");
        new ApplicationContextRunner()
                .withBean(SimpleMeterRegistry.class)
                .withBean("direct", DataSource.class, () -> pool("direct"), d -> d.setDestroyMethodName("close"))
                .withBean("delegating", DataSource.class, () -> new DelegatingDataSource(pool("delegating")))
                .withBean("plain", DataSource.class, () -> plain)
                .withBean("twice", DataSource.class, () -> new DelegatingDataSource(new DelegatingDataSource(pool("twice"))))
                .withBean(DruidDataSourceMetricsCollector.class)
                .run(context -> {
                    MeterRegistry registry = context.getBean(MeterRegistry.class);
                    // "twice" is missing from this list, so only one wrapper level is looked
                    // through.
                    assertThat(registry.get("druid.connections.active").gauges())
                            .extracting(gauge -> gauge.getId().getTag("pool")).containsExactlyInAnyOrder("direct", "delegating");
                    // No statement has run on this pool, so the average is zero rather than the
                    // NaN of 0/0.
                    assertThat(gauge(registry, "druid.sql.execute.time.avg", "delegating")).isZero();

                    DataSource direct = context.getBean("direct", DataSource.class);
                    try (Connection held = direct.getConnection(); Connection other = direct.getConnection()) {
                        // Two held connections out of a maximum of 4 give a usage ratio of 2/4 =
                        // 0.5.
                        assertThat(gauge(registry, "druid.connections.active", "direct")).isEqualTo(2);
                        assertThat(gauge(registry, "druid.connections.usage.ratio", "direct")).isEqualTo(0.5);
                        other.close();
                        // Closing returns the connection to the pool: active drops to 1 while
                        // total stays 2, since the physical connection is kept.
                        assertThat(gauge(registry, "druid.connections.active", "direct")).isEqualTo(1);
                        assertThat(gauge(registry, "druid.connections.total", "direct")).isEqualTo(2);
                        try (Statement statement = held.createStatement()) {
                            statement.execute("CREATE TABLE t (id INT)");
                            statement.executeUpdate("INSERT INTO t VALUES (1)");
                            // slow enough to take some milliseconds
                            statement.executeQuery("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 3000000)").close();
                        }
                    }
                    // Reads the execute time straight from Druid's statistics, as the reference
                    // the meters must match.
                    long total = ((DruidDataSource) direct).getDataSourceStat().getStatementStat().getExecuteMillisTotal();
                    assertThat(total).isPositive();
                    // Three statements ran (create, insert, select), so the count is 3.
                    assertThat(registry.get("druid.sql.execute.count").tag("pool", "direct").functionCounter().count()).isEqualTo(3);
                    assertThat(registry.get("druid.sql.execute.time.total").tag("pool", "direct").timeGauge()
                            .value(TimeUnit.MILLISECONDS)).isEqualTo(total);
                    // The average is total time over count, e.g. 12 ms over 3 statements gives
                    // 4.0.
                    assertThat(gauge(registry, "druid.sql.execute.time.avg", "direct")).isEqualTo(total / 3.0);
                });
    }
}

/*
 * Declares the four metrics collectors as Spring beans, each given the shared MeterRegistry plus
 * either the ApplicationContext or the RedissonClient, alongside the data source, Redis client and
 * thread pool they can measure. The three resource beans name destroy methods, so the context
 * closes the pool, shuts down the client and stops the worker threads when it shuts down.
 */
package cn.belrilia.prometheus.example;

import cn.belrilia.prometheus.collector.DruidDataSourceMetricsCollector;
import cn.belrilia.prometheus.collector.JvmMetricsCollector;
import cn.belrilia.prometheus.collector.RedissonMetricsCollector;
import cn.belrilia.prometheus.collector.TomcatMetricsCollector;

import com.alibaba.druid.pool.DruidDataSource;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * A Spring Boot application that declares the four collectors as beans, with a Druid pool on an
 * in-memory H2 database, a Redisson client and one thread pool for them to measure.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    // static, as Spring advises for a BeanPostProcessor
    @Bean
    public static JvmMetricsCollector jvmMetricsCollector(MeterRegistry meterRegistry, ApplicationContext applicationContext) {
        return new JvmMetricsCollector(meterRegistry, applicationContext);
    }

    @Bean
    public TomcatMetricsCollector tomcatMetricsCollector(MeterRegistry meterRegistry, ApplicationContext applicationContext) {
        return new TomcatMetricsCollector(meterRegistry, applicationContext);
    }

    @Bean
    public DruidDataSourceMetricsCollector druidDataSourceMetricsCollector(MeterRegistry meterRegistry,
                                                                           ApplicationContext applicationContext) {
        return new DruidDataSourceMetricsCollector(meterRegistry, applicationContext);
    }

    @Bean
    public RedissonMetricsCollector redissonMetricsCollector(MeterRegistry meterRegistry, RedissonClient redissonClient) {
        return new RedissonMetricsCollector(meterRegistry, redissonClient);
    }

    /**
     * Spring calls init once the bean is built, so the pool starts at startup, and it calls close
     * when the context stops.
     */
    @Bean(initMethod = "init", destroyMethod = "close")
    public DruidDataSource dataSource() throws SQLException {
        DruidDataSource dataSource = new DruidDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database until the JVM exits, so it is not
        // dropped when the last pooled connection closes.
        dataSource.setUrl("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        dataSource.setMaxActive(10);
        // setFilters declares SQLException, which is why the method throws it; the stat filter
        // makes Druid gather statement statistics.
        dataSource.setFilters("stat");
        return dataSource;
    }

    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(@Value("${redis.address}") String address) {
        Config config = new Config();
        config.useSingleServer().setAddress(address);
        return Redisson.create(config);
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService workerPool() {
        // Four fixed threads; shutdown on close lets queued tasks finish but accepts no new ones.
        return Executors.newFixedThreadPool(4);
    }
}

/*
 * Registers JVM and process metrics in the Micrometer registry at construction and adds executor
 * metrics for ExecutorService beans. Executors are found both by scanning the context in init and
 * by inspecting each bean as Spring finishes initializing it. Both routes go through
 * monitorThreadPool, whose name map stops a pool reached by both routes from getting its meters
 * twice. ThreadPoolExecutor instances also get a utilization gauge.
 */
package cn.belrilia.prometheus.collector;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;

import jakarta.annotation.PostConstruct;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;

/**
 * <p>
 * JVM指标收集器
 * </p>
 *
 */
public class JvmMetricsCollector implements BeanPostProcessor {

    /**
     * Used as a set of bean names that are already instrumented; only the key matters, and the
     * value repeats it.
     */
    private final Map<String, String> monitoredExecutors = new ConcurrentHashMap<>();
    private final MeterRegistry meterRegistry;
    private final ApplicationContext applicationContext;

    public JvmMetricsCollector(MeterRegistry meterRegistry, ApplicationContext applicationContext) {
        this.meterRegistry = meterRegistry;
        this.applicationContext = applicationContext;
        // The JVM-wide meters are bound once here, before and independent of any executor bean.
        registerMetrics();
    }

    @PostConstruct
    public void init() {
        // Picks up executors that were initialized before this post-processor could see them.
        // Names handled by postProcessAfterInitialization are skipped through monitoredExecutors.
        applicationContext.getBeansOfType(ExecutorService.class).forEach((name, executor) -> monitorThreadPool(executor, name));
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Only observes the bean; the same instance is returned unchanged.
        if (bean instanceof ExecutorService) {
            monitorThreadPool((ExecutorService) bean, beanName);
        }
        return bean;
    }

    /**
     * Utilization is active threads over the maximum pool size, so 6 active with a maximum of 8
     * gives 0.75. A maximum of 0 yields 0.
     */
    private void registerCustomMetrics(ThreadPoolExecutor executor, String beanName) {
        // 线程池利用率
        Gauge.builder("executor.pool.utilization", executor, e -> {
                    int max = e.getMaximumPoolSize();
                    return max > 0 ? (double) e.getActiveCount() / max : 0;
                })
                .description("线程池利用率 (0-1)")
                .tags("executor.pool.name", beanName)
                .register(meterRegistry);
    }

    private void monitorThreadPool(ExecutorService threadPool, String beanName) {
        // Deduplication is by bean name, not by instance. The name is recorded only after
        // registration completes, so if monitor throws, the name stays unrecorded.
        if (monitoredExecutors.containsKey(beanName)) {
            return;
        }

        // 基础监控
        ExecutorServiceMetrics.monitor(
                meterRegistry,
                threadPool,
                beanName,
                Tags.of(
                        "executor.pool.name", beanName,
                        "executor.pool.class", threadPool.getClass().getSimpleName()
                )
        );

        // 自定义监控 (仅标准线程池)
        if (threadPool instanceof ThreadPoolExecutor) {
            registerCustomMetrics((ThreadPoolExecutor) threadPool, beanName);
        }

        monitoredExecutors.put(beanName, beanName);
    }

    /**
     * The six Micrometer binders come first, then the custom gauges. Uptime and start time are
     * milliseconds integer-divided by 1000, so an uptime of 125,900 ms reports 125, and the start
     * time becomes epoch seconds.
     */
    private void registerMetrics() {
        // 1. JVM内存指标
        new JvmMemoryMetrics().bindTo(meterRegistry);

        // 2. GC指标
        new JvmGcMetrics().bindTo(meterRegistry);

        // 3. 线程指标
        new JvmThreadMetrics().bindTo(meterRegistry);

        // 4. 类加载指标
        new ClassLoaderMetrics().bindTo(meterRegistry);

        // 5. CPU指标
        new ProcessorMetrics().bindTo(meterRegistry);

        // 6. 文件描述符指标
        new FileDescriptorMetrics().bindTo(meterRegistry);

        // 7. 自定义JVM指标
        // 运行时堆内存使用量
        Gauge.builder("jvm.memory.heap.usage",
                        () -> ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed())
                .description("JVM heap memory usage in bytes")
                .baseUnit("bytes")
                .register(meterRegistry);

        // 非堆内存使用量
        Gauge.builder("jvm.memory.nonheap.usage",
                        () -> ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed())
                .description("JVM non-heap memory usage in bytes")
                .baseUnit("bytes")
                .register(meterRegistry);

        // 运行时长
        Gauge.builder("process_uptime_seconds", () -> ManagementFactory.getRuntimeMXBean().getUptime() / 1000)
                .description("运行时长")
                .baseUnit("seconds")
                .register(meterRegistry);

        // 启动时间
        Gauge.builder("process_start_time_seconds", () -> ManagementFactory.getRuntimeMXBean().getStartTime() / 1000)
                .description("启动时间")
                .baseUnit("seconds")
                .register(meterRegistry);

    }
}

/*
 * Runs the JVM collector in a context holding only a SimpleMeterRegistry and checks memory and
 * process meters against the JVM's management beans. A second test adds executor beans of several
 * kinds and checks pool meters tagged with each bean name, both for a bean present at startup and
 * for one seen only as it is created, and that a prototype bean created twice leaves a single
 * series.
 */
package cn.belrilia.prometheus.collector;

import static org.assertj.core.api.Assertions.assertThat;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.lang.management.ManagementFactory;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class JvmMetricsCollectorTest {

    /**
     * ApplicationContextRunner is immutable: withBean returns a new runner, so each test adds its
     * beans without changing this one.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withBean(SimpleMeterRegistry.class)
            .withBean(JvmMetricsCollector.class);

    /**
     * Equal core and maximum sizes with an unbounded queue: the pool never exceeds max threads and
     * extra tasks wait.
     */
    private static ThreadPoolExecutor pool(int max) {
        return new ThreadPoolExecutor(max, max, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    /**
     * Looks the gauge up by the bean name given as the pool-name tag.
     */
    private static double utilization(MeterRegistry registry, String beanName) {
        return registry.get("executor.pool.utilization").tag("executor.pool.name", beanName).gauge().value();
    }

    @Test
    void registersJvmMeters() {
        runner.run(context -> {
            MeterRegistry registry = context.getBean(MeterRegistry.class);
            assertThat(registry.get("jvm.memory.heap.usage").gauge().value()).isPositive();
            assertThat(registry.get("jvm.memory.nonheap.usage").gauge().value()).isPositive();
            assertThat(registry.get("jvm.memory.used").gauges()).isNotEmpty();
            long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
            double uptimeSeconds = registry.get("process_uptime_seconds").gauge().value();
            // The gauge must be whole seconds and within one second of the uptime in seconds, e.g.
            // 12345 ms gives 12 and a range of 11 to 13.
            assertThat(uptimeSeconds).isEqualTo(Math.floor(uptimeSeconds)).isBetween(uptime / 1000 - 1.0, uptime / 1000 + 1.0);
            // Long division truncates, so the start time must be reported in whole seconds.
            assertThat(registry.get("process_start_time_seconds").gauge().value())
                    .isEqualTo(ManagementFactory.getRuntimeMXBean().getStartTime() / 1000);
        });
    }

    @Test
    void monitorsExecutorBeansCreatedBeforeAndAfterTheCollector() {
        // Holds the two submitted tasks busy until the checks are done.
        CountDownLatch release = new CountDownLatch(1);
        // "late" is declared as an Executor, so init cannot find it by type and only
        // postProcessAfterInitialization sees it; "prototype" is seen by both, as another class
        // the second time, which would show as a second series if it were registered again.
        AtomicInteger prototypes = new AtomicInteger();
        // shutdownNow stops each pool's threads when the context closes.
        runner.withBean("early", ExecutorService.class, () -> pool(4), d -> d.setDestroyMethodName("shutdownNow"))
                .withBean("late", Executor.class, () -> pool(2), d -> d.setDestroyMethodName("shutdownNow"))
                .withBean("prototype", ExecutorService.class,
                        () -> prototypes.getAndIncrement() == 0 ? pool(1) : new ScheduledThreadPoolExecutor(1),
                        d -> d.setScope(BeanDefinition.SCOPE_PROTOTYPE))
                .run(context -> {
                    MeterRegistry registry = context.getBean(MeterRegistry.class);
                    // The singleton is looked up by its actual class, ThreadPoolExecutor, though
                    // declared as ExecutorService.
                    ThreadPoolExecutor early = context.getBean("early", ThreadPoolExecutor.class);
                    early.submit(() -> release.await(5, TimeUnit.SECONDS));
                    early.submit(() -> release.await(5, TimeUnit.SECONDS));
                    // submit returns before the threads pick the tasks up, so wait until both run
                    // or utilization could read below 0.5.
                    while (early.getActiveCount() < 2) {
                        Thread.sleep(10);
                    }
                    // Two active threads of four give 0.5; the idle late pool gives zero.
                    assertThat(utilization(registry, "early")).isEqualTo(0.5);
                    assertThat(utilization(registry, "late")).isZero();
                    // The class tag holds the simple class name of the executor.
                    assertThat(registry.get("executor.pool.max").tag("executor.pool.name", "late")
                            .tag("executor.pool.class", "ThreadPoolExecutor").gauge().value()).isEqualTo(2);
                    // Lets the two tasks finish so shutdown does not have to interrupt them.
                    release.countDown();

                    ((ExecutorService) context.getBean("prototype")).shutdown();
                    // find rather than get, so the size check proves exactly one series for the
                    // name despite the second instance.
                    assertThat(registry.find("executor.pool.max").tag("executor.pool.name", "prototype").gauges())
                            .hasSize(1);
                });
    }
}

/*
 * Registers Tomcat meters at construction: Micrometer's TomcatMetrics binder, plus two gauges for
 * the busy and maximum thread counts of a Tomcat ThreadPool MBean. The binder receives the session
 * Manager of the first Context found in the embedded server, or null. findManager and findContext
 * walk from the application context to the TomcatWebServer, its host and the host's children.
 * getTomcatThreadPool queries the platform MBean server on every sample and wraps the two values
 * it reads.
 */
package cn.belrilia.prometheus.collector;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.tomcat.TomcatMetrics;

import java.lang.management.ManagementFactory;
import java.util.Optional;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Manager;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationContext;

/**
 * <p>
 * Tomcat指标收集器
 * </p>
 *
 */
public class TomcatMetricsCollector {

    private final MeterRegistry meterRegistry;
    private final ApplicationContext applicationContext;

    public TomcatMetricsCollector(MeterRegistry meterRegistry, ApplicationContext applicationContext) {
        this.meterRegistry = meterRegistry;
        this.applicationContext = applicationContext;
        // If getWebServer does not yet return a TomcatWebServer at this point, findManager yields
        // null and the binder gets no Manager.
        registerMetrics();
    }

    // 查找Tomcat上下文
    private Context findContext(TomcatWebServer tomcatWebServer) {
        // Returns the first child that is a Context, so with several deployed contexts the result
        // follows findChildren order. If the host has none, the result is null.
        for (Container container : tomcatWebServer.getTomcat().getHost().findChildren()) {
            if (container instanceof Context) {
                return (Context) container;
            }
        }
        return null;
    }

    // 获取会话管理器
    private Manager findManager(ApplicationContext applicationContext) {

        // Each failed check falls through to null: a non-web context, a server that is not Tomcat,
        // or no Context found.
        if (applicationContext instanceof WebServerApplicationContext) {
            WebServerApplicationContext webServerApplicationContext = (WebServerApplicationContext) applicationContext;
            WebServer webServer = webServerApplicationContext.getWebServer();

            if (webServer instanceof TomcatWebServer) {
                TomcatWebServer tomcatWebServer = (TomcatWebServer) webServer;
                Context context = findContext(tomcatWebServer);

                if (context != null) {
                    return context.getManager();
                }
            }
        }

        return null;
    }

    private void registerMetrics() {
        // The manager can be null here, and the second TomcatMetrics argument is always null.
        Manager manager = findManager(applicationContext);

        // 1. 基础指标
        new TomcatMetrics(manager, null).bindTo(meterRegistry);

        // 2. 连接数监控
        Gauge.builder("tomcat.connections.active.max", () ->
                        getTomcatThreadPool().map(ThreadPool::getMaxThreads).orElse(0))
                .description("Maximum active connections")
                .register(meterRegistry);

        // Each of the two gauges calls getTomcatThreadPool on its own, so every sample runs a
        // separate JMX query. The gauge reports 0 when no MBean is found or the read fails.
        Gauge.builder("tomcat.connections.active.current", () ->
                        getTomcatThreadPool().map(ThreadPool::getCurrentThreadsBusy).orElse(0))
                .description("Current active connections")
                .register(meterRegistry);

    }

    // 使用JMX获取Tomcat线程池信息
    private Optional<ThreadPool> getTomcatThreadPool() {
        // The pattern matches every ThreadPool MBean in the Tomcat domain, one per connector. Only
        // the first element of the set is read, so with two connectors which one is reported is
        // not fixed. Both attributes are read immediately, and the returned object is a snapshot.
        // Any exception, such as a missing attribute or a value that is not a Number, yields
        // empty.
        try {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            ObjectName objectName = new ObjectName("Tomcat:type=ThreadPool,name=*");
            Set<ObjectName> objectNames = mBeanServer.queryNames(objectName, null);
            if (!objectNames.isEmpty()) {
                ObjectName first = objectNames.iterator().next();
                int maxThreads = ((Number) mBeanServer.getAttribute(first, "maxThreads")).intValue();
                int currentThreadsBusy = ((Number) mBeanServer.getAttribute(first, "currentThreadsBusy")).intValue();
                return Optional.of(new ThreadPool() {
                    @Override
                    public int getMaxThreads() {
                        return maxThreads;
                    }

                    @Override
                    public int getCurrentThreadsBusy() {
                        return currentThreadsBusy;
                    }
                });
            }
        } catch (Exception ignore) {
        }
        // Also reached when the query matches no MBean.
        return Optional.empty();

    }

    /**
     * The values read from the MBean. Tomcat names its attributes in lower camel case, for example
     * maxThreads and currentThreadsBusy.
     */
    public interface ThreadPool {
        int getMaxThreads();

        int getCurrentThreadsBusy();
    }

}

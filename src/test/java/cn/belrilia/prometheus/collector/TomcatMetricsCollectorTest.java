/*
 * Checks the Tomcat collector with one configuration in two contexts: a plain application context
 * with no web server, and a Spring Boot run that starts embedded Tomcat. Without a server, no
 * session meters may exist but the connection gauges read zero; with one, session meters read zero
 * and the maximum matches the configured thread limit.
 */
package cn.belrilia.prometheus.collector;

import static org.assertj.core.api.Assertions.assertThat;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.web.embedded.EmbeddedWebServerFactoryCustomizerAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

class TomcatMetricsCollectorTest {

    /**
     * Only the embedded web server auto-configurations are imported, so the Boot run starts Tomcat
     * while the registry and collector come from the bean methods below.
     */
    @SpringBootConfiguration
    @ImportAutoConfiguration({EmbeddedWebServerFactoryCustomizerAutoConfiguration.class, ServletWebServerFactoryAutoConfiguration.class})
    static class WebApplication {

        @Bean
        MeterRegistry meterRegistry() {
            return new SimpleMeterRegistry();
        }

        @Bean
        TomcatMetricsCollector tomcatMetricsCollector(MeterRegistry meterRegistry, ApplicationContext applicationContext) {
            return new TomcatMetricsCollector(meterRegistry, applicationContext);
        }
    }

    @Test
    void bindsSessionAndThreadPoolMetersOfTheEmbeddedTomcat() {
        // Without a web server there is no manager and no ThreadPool MBean.
        new ApplicationContextRunner().withUserConfiguration(WebApplication.class).run(context -> {
            MeterRegistry registry = context.getBean(MeterRegistry.class);
            assertThat(registry.find("tomcat.sessions.active.current").gauges()).isEmpty();
            assertThat(registry.get("tomcat.connections.active.max").gauge().value()).isZero();
            assertThat(registry.get("tomcat.connections.active.current").gauge().value()).isZero();
        });

        // Port 0 picks a free port, 37 is a distinctive limit to read back, and the MBean registry
        // must be enabled because Spring Boot turns Tomcat's off by default.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(WebApplication.class)
                .run("--server.port=0", "--server.tomcat.threads.max=37", "--server.tomcat.mbeanregistry.enabled=true")) {
            MeterRegistry registry = context.getBean(MeterRegistry.class);
            assertThat(registry.get("tomcat.sessions.active.current").gauge().value()).isZero();
            // No request has been served, so no session has been created.
            assertThat(registry.get("tomcat.sessions.created").functionCounter().count()).isZero();
            assertThat(registry.get("tomcat.connections.active.max").gauge().value()).isEqualTo(37);
            // The current count depends on timing, so only a real number is required.
            assertThat(registry.get("tomcat.connections.active.current").gauge().value()).isNotNaN();
        }
    }
}

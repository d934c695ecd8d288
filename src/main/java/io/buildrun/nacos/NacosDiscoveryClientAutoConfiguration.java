/*
 * Replaces the stock NacosWatch bean with one whose discovery metadata is filled in before the
 * watch is built, so each registered instance carries build and timing data. The ordering
 * annotation lets this definition be created ahead of the standard Nacos and Spring Cloud
 * discovery configurations. Primary settles which NacosWatch is injected if another one is also
 * defined. The class applies only when Nacos discovery is enabled, and the bean is built unless
 * the watch property is set to false.
 */
package io.buildrun.nacos;

import com.alibaba.cloud.nacos.ConditionalOnNacosDiscoveryEnabled;
import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.cloud.nacos.discovery.NacosDiscoveryClientConfiguration;
import com.alibaba.cloud.nacos.discovery.NacosWatch;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.CommonsClientAutoConfiguration;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryClientAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The auto add config extra metadata
 **/
@Configuration
@ConditionalOnNacosDiscoveryEnabled
@AutoConfigureBefore({SimpleDiscoveryClientAutoConfiguration.class, CommonsClientAutoConfiguration.class,
        NacosDiscoveryClientConfiguration.class, CustomNacosAutoConfiguration.class})
public class NacosDiscoveryClientAutoConfiguration {

    // Has no default, so the application name must be set for this configuration to load.
    @Value("${spring.application.name}")
    private String applicationName;

    @Bean
    @Primary
    @ConditionalOnProperty(value = "spring.cloud.nacos.discovery.watch.enabled", matchIfMissing = true)
    public NacosWatch nacosWatch(NacosServiceManager nacosServiceManager, NacosDiscoveryProperties nacosDiscoveryProperties, ObjectProvider<ThreadPoolTaskScheduler> taskExecutorObjectProvider) {
        // Copies every environment variable prefixed BUILDRUN_IO_ into the metadata and replaces
        // any configured entry with the same key. For example, BUILDRUN_IO_VERSION=1.2 becomes
        // metadata that NacosServiceInstanceDTO.getVersion later returns.
        System.getenv().forEach((k, v) -> {
            if (k.startsWith("BUILDRUN_IO_")) {
                nacosDiscoveryProperties.getMetadata().put(k, v);
            }
        });
        // Uses put, so this value replaces whatever the configuration gave for this key.
        nacosDiscoveryProperties.getMetadata().put("preserved.instance.id.generator", "snowflake");

        // Uses putIfAbsent, so a BUILDRUN_IO_APPLICATION environment variable copied above takes
        // precedence over spring.application.name.
        nacosDiscoveryProperties.getMetadata().putIfAbsent("BUILDRUN_IO_APPLICATION", applicationName);

        // Stored as epoch milliseconds in text form, for example "1700000000000", which
        // NacosServiceInstanceDTO.getRegistrationTime parses back. putIfAbsent keeps a value that
        // is already present.
        nacosDiscoveryProperties.getMetadata().putIfAbsent("registration.time", String.valueOf(System.currentTimeMillis()));

        return new NacosWatch(nacosServiceManager, nacosDiscoveryProperties, taskExecutorObjectProvider);
    }
}

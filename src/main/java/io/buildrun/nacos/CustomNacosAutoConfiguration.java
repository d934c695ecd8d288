/*
 * Wires the Nacos event machinery into Spring: it binds the buildrun.nacos.event properties, loads
 * defaults from nacos-default.properties, and creates the beans that poll and report service
 * changes. The reactor bean takes the discovery properties, the event properties and the discovery
 * helper, so creating it depends on all three. The config helper needs the Nacos config properties
 * and a GrayRuleCache bean. The two Nacos property beans are built here only when no other bean of
 * their type already exists.
 */
package io.buildrun.nacos;

import com.alibaba.cloud.nacos.NacosConfigProperties;
import com.alibaba.cloud.nacos.NacosDiscoveryProperties;

import io.buildrun.nacos.event.NacosEventProperties;
import io.buildrun.nacos.event.listener.NacosScheduledReactor;
import io.buildrun.nacos.helper.NacosConfigClientHelper;
import io.buildrun.nacos.helper.NacosDiscoveryClientHelper;
import io.choerodon.core.ribbon.GrayRuleCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * load nacos service reactor observable
 **/
@Configuration
@EnableDiscoveryClient
@EnableConfigurationProperties(NacosEventProperties.class)
@PropertySource("classpath:nacos-default.properties")
public class CustomNacosAutoConfiguration {

    /**
     * Helper shared with the reactor below, which uses it to record this application's instance
     * metadata when that instance comes up.
     */
    @Bean
    public NacosDiscoveryClientHelper nacosClientHelper() {
        return new NacosDiscoveryClientHelper();
    }

    /**
     * Building this bean starts the polling schedule straight away when event polling is enabled,
     * so the first poll runs while the context is still starting.
     */
    @Bean
    public NacosScheduledReactor nacosServiceReactor(@Autowired NacosDiscoveryProperties nacosDiscoveryProperties,
                                                     @Autowired NacosEventProperties nacosEventProperties,
                                                     @Autowired NacosDiscoveryClientHelper nacosDiscoveryClientHelper) {
        return new NacosScheduledReactor(nacosDiscoveryProperties, nacosEventProperties, nacosDiscoveryClientHelper);
    }

    /**
     * Needs a GrayRuleCache bean from elsewhere in the context; without one, this bean cannot be
     * created.
     */
    @Bean
    public NacosConfigClientHelper nacosConfigClientHelper(@Autowired NacosConfigProperties nacosConfigProperties,
                                                           @Autowired GrayRuleCache grayRuleCache) {
        return new NacosConfigClientHelper(nacosConfigProperties, grayRuleCache);
    }

    /**
     * Fallback with default settings, used only when no other configuration has already defined
     * the discovery properties.
     */
    @Bean
    @ConditionalOnMissingBean
    public NacosDiscoveryProperties nacosDiscoveryProperties() {
        return new NacosDiscoveryProperties();
    }

    /**
     * Same fallback rule for the config properties, which the config helper above consumes.
     */
    @Bean
    @ConditionalOnMissingBean
    public NacosConfigProperties nacosConfigProperties() {
        return new NacosConfigProperties();
    }

}

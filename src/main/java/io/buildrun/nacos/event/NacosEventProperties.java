/*
 * Binds the buildrun.nacos.event.* settings that control the service polling in
 * NacosScheduledReactor: whether it runs, the executor's thread count, the period in milliseconds,
 * and the service-name patterns to ignore. Because ignoreInvalidFields is set, a value that cannot
 * be converted to a field's type leaves that field at its default.
 */
package io.buildrun.nacos.event;

import java.util.Arrays;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "buildrun.nacos.event", ignoreInvalidFields = true, ignoreUnknownFields = true)
public class NacosEventProperties {

    /**
     * Off by default. While it stays false, the reactor creates no executor and never polls.
     */
    private Boolean enabled = false;

    private int threadCount = 1;

    /**
     * Milliseconds between the starts of successive polls. scheduleAtFixedRate rejects a value of
     * zero or below with IllegalArgumentException.
     */
    private long threadPeriod = 5000L;

    /**
     * Patterns use * wildcards and are matched with PatternMatchUtils.simpleMatch. For example,
     * "api-gateway-v2" matches "**gateway**" and "config-server" matches "config**". Setting this
     * property replaces the whole array.
     */
    private String[] skipServices = new String[]{"**register-server", "**gateway**", "zipkin**", "hystrix**", "oauth**", "config**"};

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public long getThreadPeriod() {
        return threadPeriod;
    }

    public void setThreadPeriod(long threadPeriod) {
        this.threadPeriod = threadPeriod;
    }

    public String[] getSkipServices() {
        return skipServices;
    }

    public void setSkipServices(String[] skipServices) {
        this.skipServices = skipServices;
    }

    @Override
    public String toString() {
        return "NacosEventProperties{" +
                "enabled=" + enabled +
                ", threadCount=" + threadCount +
                ", threadPeriod=" + threadPeriod +
                ", skipServices=" + Arrays.toString(skipServices) +
                '}';
    }
}

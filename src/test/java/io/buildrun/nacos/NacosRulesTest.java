package io.buildrun.nacos;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceInstance;
import com.alibaba.nacos.api.naming.NamingService;

import io.buildrun.nacos.dto.NacosServiceInstanceDTO;
import io.buildrun.nacos.event.NacosEventProperties;
import io.buildrun.nacos.event.listener.NacosScheduledReactor;
import io.buildrun.nacos.helper.NacosDiscoveryClientHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The rules that the jobs rest on, without a Nacos server.
 */
class NacosRulesTest {

    @Test
    void instanceViewsFallBackWithoutMetadata() {
        NacosServiceInstanceDTO instance = new NacosServiceInstanceDTO();
        instance.setServiceId("orders");
        instance.setHost("10.0.0.1");
        instance.setMetadata(Collections.singletonMap("management.port", "9000"));
        assertThat(instance.getServiceName()).isEqualTo("UNKNOWN");
        assertThat(instance.getInstanceId()).isEqualTo("orders:UNKNOWN");
        assertThat(instance.getHealthCheckUrl()).isEqualTo("http://10.0.0.1:9000");

        instance.setMetadata(new HashMap<>());
        assertThat(instance.getInstanceId()).isEqualTo("UNKNOWN");
        assertThat(instance.getHealthCheckUrl()).isEmpty();
    }

    @Test
    void instanceMetadataIsCachedUntilReplaced() throws Exception {
        NacosDiscoveryClientHelper helper = new NacosDiscoveryClientHelper();
        NacosServiceInstance first = new NacosServiceInstance();
        first.setMetadata(Collections.singletonMap("nacos.instanceId", "first"));
        NacosServiceInstance second = new NacosServiceInstance();
        second.setMetadata(Collections.singletonMap("nacos.instanceId", "second"));

        assertThat(helper.getInstanceId(first)).isEqualTo("first");
        assertThat(helper.getInstanceId(second)).isEqualTo("first");
        Map<String, String> replaced = helper.updateMetadataCache(second.getMetadata(), "second");
        assertThat(helper.getInstanceMetadata(first)).isSameAs(replaced).containsEntry("nacos.instanceId", "second");
    }

    @Test
    void disabledEventsPollNothing() throws Exception {
        NacosDiscoveryProperties discoveryProperties = mock(NacosDiscoveryProperties.class);
        NamingService namingService = mock(NamingService.class);
        when(discoveryProperties.namingServiceInstance()).thenReturn(namingService);
        new NacosScheduledReactor(discoveryProperties, new NacosEventProperties(), new NacosDiscoveryClientHelper());
        verify(namingService, after(500).never()).getServicesOfServer(anyInt(), anyInt(), anyString());
    }
}

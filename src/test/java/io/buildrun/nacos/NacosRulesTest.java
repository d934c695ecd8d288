/*
 * Unit tests that check, with no Nacos server running, the rules the starter's lookups and event
 * polling are expected to keep: fallback values of the instance view when metadata is missing,
 * replacement of cached metadata, no polling while events are disabled, and subscription in the
 * configured group. The two reactor tests build NacosScheduledReactor over a mocked
 * NacosDiscoveryProperties whose namingServiceInstance returns a mocked NamingService. The reactor
 * calls that mock from its own thread, so these tests verify with after or timeout instead of
 * checking at once.
 */
package io.buildrun.nacos;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceInstance;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.listener.EventListener;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.pojo.ListView;

import io.buildrun.nacos.dto.NacosServiceInstanceDTO;
import io.buildrun.nacos.event.NacosEventProperties;
import io.buildrun.nacos.event.listener.NacosScheduledReactor;
import io.buildrun.nacos.event.payload.NacosEventPayload;
import io.buildrun.nacos.helper.NacosDiscoveryClientHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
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

        // With empty metadata the expected id is plain UNKNOWN, with no service prefix, and the
        // health URL is the empty string, not null.
        instance.setMetadata(new HashMap<>());
        assertThat(instance.getInstanceId()).isEqualTo("UNKNOWN");
        assertThat(instance.getHealthCheckUrl()).isEmpty();
    }

    @Test
    void instanceMetadataIsCachedUntilReplaced() throws Exception {
        NacosDiscoveryProperties registered = new NacosDiscoveryProperties();
        registered.setIp("10.0.0.1");
        registered.setPort(8080);
        NacosDiscoveryClientHelper helper = new NacosDiscoveryClientHelper();
        ReflectionTestUtils.setField(helper, "nacosDiscoveryProperties", registered);
        NacosServiceInstance first = new NacosServiceInstance();
        first.setHost("10.0.0.1");
        first.setPort(8080);
        first.setMetadata(Collections.singletonMap("nacos.instanceId", "first"));
        NacosServiceInstance second = new NacosServiceInstance();
        second.setHost("10.0.0.2");
        second.setPort(8080);
        second.setMetadata(Collections.singletonMap("nacos.instanceId", "second"));

        // Each instance gets the id in its own metadata, so asking about second does not give it
        // the entry cached for first.
        assertThat(helper.getInstanceId(first)).isEqualTo("first");
        assertThat(helper.getInstanceId(second)).isEqualTo("second");
        // updateMetadataCache returns the new cached map. Lookups for first, the registered
        // instance, must then give that very map, now holding second's id.
        Map<String, String> replaced = helper.updateMetadataCache(second.getMetadata(), "second");
        assertThat(helper.getInstanceMetadata(first)).isSameAs(replaced).containsEntry("nacos.instanceId", "second");
    }

    @Test
    void disabledEventsPollNothing() throws Exception {
        NacosDiscoveryProperties discoveryProperties = mock(NacosDiscoveryProperties.class);
        NamingService namingService = mock(NamingService.class);
        when(discoveryProperties.namingServiceInstance()).thenReturn(namingService);
        // Event properties are left at their defaults, in which enabled is false, so the reactor
        // should never ask for the service list.
        new NacosScheduledReactor(discoveryProperties, new NacosEventProperties(), new NacosDiscoveryClientHelper());
        // after(500) waits half a second before checking, which gives the reactor's thread time to
        // make a call it must not make. A plain never() would check at once and could pass before
        // the thread ran.
        verify(namingService, after(500).never()).getServicesOfServer(anyInt(), anyInt(), anyString());
    }

    @Test
    void eventsFollowTheConfiguredGroupAndSurviveAFailedLookup() throws Exception {
        NacosDiscoveryProperties discoveryProperties = mock(NacosDiscoveryProperties.class);
        NamingService namingService = mock(NamingService.class);
        when(discoveryProperties.namingServiceInstance()).thenReturn(namingService);
        // The service list is stubbed only for page 1 of size Integer.MAX_VALUE in group GRAY.
        // Subscribe is reached only if the reactor asks for exactly that page in the configured
        // group.
        when(discoveryProperties.getGroup()).thenReturn("GRAY");
        ListView<String> services = new ListView<>();
        services.setData(Collections.singletonList("orders"));
        when(namingService.getServicesOfServer(1, Integer.MAX_VALUE, "GRAY")).thenReturn(services);
        NacosEventProperties eventProperties = new NacosEventProperties();
        eventProperties.setEnabled(true);
        NacosScheduledReactor reactor = new NacosScheduledReactor(discoveryProperties, eventProperties, mock(NacosDiscoveryClientHelper.class));
        ArgumentCaptor<EventListener> listener = ArgumentCaptor.forClass(EventListener.class);
        // Captures the listener the reactor hands to Nacos, so the test can raise naming events by
        // hand.
        verify(namingService, timeout(5000)).subscribe(eq("orders"), eq("GRAY"), listener.capture());

        Observer observer = mock(Observer.class);
        reactor.getNacosEventObservable().addObserver(observer);
        Instance instance = new Instance();
        instance.setIp("10.0.0.1");
        instance.setPort(8080);
        // The first lookup returns one instance and the second throws. So the first event should
        // give one UP, and the failed lookup must not be taken as every instance gone, which would
        // send DOWN.
        when(namingService.getAllInstances("orders", "GRAY"))
                .thenReturn(Collections.singletonList(instance)).thenThrow(new NacosException());
        // The event's own instance list is empty, so an UP can only come from the reactor's own
        // lookup through getAllInstances.
        NamingEvent event = new NamingEvent("GRAY@@orders", "GRAY", "", Collections.emptyList());
        listener.getValue().onEvent(event);
        listener.getValue().onEvent(event);
        verify(observer).update(any(), argThat(payload -> "UP".equals(((NacosEventPayload) payload).getStatus())));
        verify(observer, never()).update(any(), argThat(payload -> "DOWN".equals(((NacosEventPayload) payload).getStatus())));
        // Ends the reactor's scheduled work along with the test.
        reactor.shutdown();
    }
}

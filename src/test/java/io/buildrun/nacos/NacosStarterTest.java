/*
 * Integration tests that start an application with the starter's auto-configuration against the
 * in-memory StandInNacosServer on a loopback port, and check its jobs end to end: bean and
 * property binding, registration metadata, UP and DOWN instance events, gray rules moved from
 * shared config into GrayRuleCache, and discovery lookups of this application. The static block
 * starts the server, picks a free web port and publishes gray-rules.json before Spring resolves
 * any property. The DynamicPropertySource then hands those run-time values to the context. The
 * server pushes nothing, so tests wait on polling with Mockito timeouts or the await loop instead
 * of checking once.
 */
package io.buildrun.nacos;

import com.alibaba.cloud.nacos.NacosServiceInstance;
import com.alibaba.cloud.nacos.discovery.NacosWatch;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import io.buildrun.nacos.dto.NacosServiceInstanceDTO;
import io.buildrun.nacos.event.NacosEventProperties;
import io.buildrun.nacos.event.listener.NacosScheduledReactor;
import io.buildrun.nacos.event.payload.NacosEventPayload;
import io.buildrun.nacos.helper.NacosConfigClientHelper;
import io.buildrun.nacos.helper.NacosDiscoveryClientHelper;
import io.buildrun.stubs.StandInNacosServer;
import io.choerodon.core.ribbon.GrayRuleCache;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Observer;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

/**
 * The jobs of the starter in an application that has it on its classpath, against the stand-in
 * Nacos server of stubs/.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "spring.application.name=buildrun-test",
        "buildrun.nacos.event.enabled=true",
        "buildrun.nacos.event.thread-period=200",
        // an address of this machine other than the one InetAddress.getLocalHost() gives
        "spring.cloud.nacos.discovery.ip=127.0.0.2",
        "spring.cloud.nacos.config.shared-configs[0].data-id=gray-rules.json"})
class NacosStarterTest {

    // Shared by every test and by the context. They are set once in the static block, which must
    // finish before the DynamicPropertySource suppliers read them.
    private static final StandInNacosServer NACOS;
    private static final String NACOS_ADDR;
    private static final NamingService NAMING;
    private static final ConfigService CONFIG;
    private static final int PORT;

    static {
        // Binding port 0 lets the system pick a free port. The port is read, and the socket is
        // closed when the try ends, so the web server can bind it later through server.port.
        try (ServerSocket socket = new ServerSocket(0)) {
            PORT = socket.getLocalPort();
            // The Nacos server binds port 0 too, and getPort reads the chosen port back to build
            // the address.
            NACOS = new StandInNacosServer(0);
            NACOS_ADDR = "127.0.0.1:" + NACOS.getPort();
            NAMING = NacosFactory.createNamingService(NACOS_ADDR);
            CONFIG = NacosFactory.createConfigService(NACOS_ADDR);
            // Published before the context starts, so the rules exist at startup. The JSON maps
            // orders to one rule with version v2 and weight 20, which is what
            // grayRulesLoadAtStartAndFollowChanges expects first.
            CONFIG.publishConfig("gray-rules.json", "DEFAULT_GROUP", "{\"orders\":[{\"version\":\"v2\",\"weight\":20}]}");
        } catch (Exception e) {
            // A failure here stops class initialisation, so every test fails instead of running
            // with no server.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void nacos(DynamicPropertyRegistry registry) {
        // The suppliers are read when the context is built, so the discovery client, the config
        // client and the web port all get values known only at run time.
        registry.add("spring.cloud.nacos.discovery.server-addr", () -> NACOS_ADDR);
        registry.add("spring.cloud.nacos.config.server-addr", () -> NACOS_ADDR);
        registry.add("server.port", () -> PORT);
    }

    // Minimal configuration used by the second, plain context. Auto-configuration brings in the
    // starter, and this class supplies the GrayRuleCache bean.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
        @Bean
        GrayRuleCache grayRuleCache() {
            return new GrayRuleCache();
        }
    }

    @Autowired
    private ConfigurableApplicationContext context;
    @Autowired
    private NacosScheduledReactor reactor;
    @Autowired
    private NacosConfigClientHelper configHelper;
    @Autowired
    private NacosDiscoveryClientHelper discoveryHelper;
    @Autowired
    private GrayRuleCache grayRuleCache;

    @Test
    void autoConfigurationAddsBeansAndBindsEventProperties() {
        // Expects exactly one NacosWatch, thread-period 200 and enabled true bound from the test
        // properties, and a property source whose name contains nacos-default.properties.
        assertThat(context.getBeansOfType(NacosWatch.class)).hasSize(1);
        assertThat(context.getBean(NacosEventProperties.class).getThreadPeriod()).isEqualTo(200);
        assertThat(context.getBean(NacosEventProperties.class).getEnabled()).isTrue();
        assertThat(context.getEnvironment().getPropertySources().stream())
                .anyMatch(source -> source.getName().contains("nacos-default.properties"));
    }

    // A separate non-web context built without any of this class's properties, used to check the
    // defaults.
    @Test
    void plainApplicationStartsWithDefaults() {
        // Left open: closing it would shut down the HTTP client that every nacos-client naming
        // service of this JVM shares.
        ConfigurableApplicationContext plain = new SpringApplicationBuilder(Application.class)
                .web(WebApplicationType.NONE)
                .properties("spring.application.name=plain", "spring.cloud.nacos.discovery.server-addr=" + NACOS_ADDR,
                        "spring.cloud.nacos.config.server-addr=" + NACOS_ADDR)
                .run();
        // Nothing in this builder sets server.port, so 8080 must come from a property source in
        // the environment.
        assertThat(plain.getEnvironment().getProperty("server.port")).isEqualTo("8080");
        assertThat(plain.getBean(NacosEventProperties.class).getEnabled()).isFalse();
    }

    @Test
    void registersWithMetadata() throws Exception {
        // The first listed instance of buildrun-test is expected to carry the metadata added at
        // registration: generator snowflake, application name, release 1.0.0 and a registration
        // time.
        Map<String, String> metadata = NAMING.getAllInstances("buildrun-test").get(0).getMetadata();
        assertThat(metadata).containsEntry("preserved.instance.id.generator", "snowflake")
                .containsEntry("BUILDRUN_IO_APPLICATION", "buildrun-test")
                .containsEntry("BUILDRUN_IO_RELEASE", "1.0.0")
                .containsKey("registration.time");
    }

    @Test
    void instancesGoUpAndDownAndSkippedServicesStaySilent() throws Exception {
        Observer observer = mock(Observer.class);
        reactor.getNacosEventObservable().addObserver(observer);
        Instance other = new Instance();
        other.setIp("127.0.0.1");
        other.setPort(9001);
        other.setMetadata(Collections.singletonMap("BUILDRUN_IO_RELEASE", "2.0.0"));
        // One new instance in each of three services. 9001 joins this application's own service
        // with release 2.0.0, 9002 joins orders and 9003 joins test-gateway.
        NAMING.registerInstance("buildrun-test", other);
        NAMING.registerInstance("orders", "127.0.0.1", 9002);
        NAMING.registerInstance("test-gateway", "127.0.0.1", 9003);
        // Waits of up to 15 s leave room for the reactor's polling every 200 ms and for
        // nacos-client's polling of a server that pushes nothing.
        verify(observer, timeout(15000)).update(any(), argThat(event("UP", 9001)));
        verify(observer, timeout(15000)).update(any(), argThat(event("UP", 9002)));

        // 9001 leaves a service that keeps this application; 9002 leaves orders empty.
        NAMING.deregisterInstance("buildrun-test", "127.0.0.1", 9001);
        // orders now has no live instance, and the server's service list leaves out services with
        // none, yet a DOWN is still expected for 9002.
        NAMING.deregisterInstance("orders", "127.0.0.1", 9002);
        verify(observer, timeout(15000)).update(any(), argThat(event("DOWN", 9001)));
        verify(observer, timeout(15000)).update(any(), argThat(event("DOWN", 9002)));
        // Checked after the waits above, by which time an event for 9003 would have arrived.
        // test-gateway is expected to be skipped.
        verify(observer, never()).update(any(), argThat(event("UP", 9003)));
        // another instance of this application leaves this one's cached metadata as it is
        assertThat(discoveryHelper.getInstanceMetadata()).containsEntry("BUILDRUN_IO_RELEASE", "1.0.0");
        // Keeps this mock out of events raised by later tests, because the observable outlives the
        // test.
        reactor.getNacosEventObservable().deleteObserver(observer);
    }

    // Matches on status and instance port only. The cast expects every argument the observable
    // sends to be a NacosEventPayload.
    private static ArgumentMatcher<Object> event(String status, int port) {
        return event -> status.equals(((NacosEventPayload) event).getStatus())
                && ((NacosEventPayload) event).getInstance().getPort() == port;
    }

    @Test
    void grayRulesLoadAtStartAndFollowChanges() throws Exception {
        // At start both caches hold the published JSON parsed into GrayServiceDTO maps, with
        // weight read as the integer 20, and the tree cache equals the config cache.
        assertThat(grayRuleCache.getConfigCache().get("orders").get(0)).containsEntry("version", "v2").containsEntry("weight", 20);
        assertThat(grayRuleCache.getTreeCache()).isEqualTo(grayRuleCache.getConfigCache());

        // The change reaches the cache only through the config listener's long poll, so the test
        // waits with await instead of asserting at once.
        configHelper.publishSharedConfig("{\"orders\":[{\"version\":\"v3\"}]}");
        await(() -> "v3".equals(grayRuleCache.getTreeCache().get("orders").get(0).get("version")));

        // no content: the cache stays as it is
        CONFIG.removeConfig("gray-rules.json", "DEFAULT_GROUP");
        // The server now answers 404 for the data id. Passing whatever getSharedConfig gives to
        // updateCache must leave v3 in place.
        configHelper.updateCache(configHelper.getSharedConfig());
        assertThat(grayRuleCache.getConfigCache().get("orders").get(0)).containsEntry("version", "v3");

        // invalid JSON is logged and the cache stays as it is
        configHelper.publishSharedConfig("{not json");
        // updateCache is called directly, so the check does not depend on the listener having
        // handled the bad content first.
        configHelper.updateCache(configHelper.getSharedConfig());
        assertThat(grayRuleCache.getConfigCache().get("orders").get(0)).containsEntry("version", "v3");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about 10 s in all.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // Checks once more after the loop, so a condition that never held fails as a plain
        // assertion.
        assertThat(condition.getAsBoolean()).isTrue();
    }

    @Test
    void discoveryLookUpsFindThisApplication() throws Exception {
        // The ip the instance registered with, set by spring.cloud.nacos.discovery.ip. Lookups
        // with it and PORT must find this instance, and with PORT + 1 must find none.
        String ip = "127.0.0.2";
        assertThat(discoveryHelper.getServices()).contains("buildrun-test");
        assertThat(ownInstance().getServiceId()).isEqualTo("buildrun-test");
        assertThat(discoveryHelper.getInstance("buildrun-test", ip, PORT)).isNotNull();
        assertThat(discoveryHelper.getInstance("buildrun-test", ip, PORT + 1)).isNull();
        assertThat(discoveryHelper.getCurrentInstance().getPort()).isEqualTo(PORT);
        assertThat(discoveryHelper.isCurrentInstance(ip, PORT)).isTrue();

        // the cached metadata is this instance's own, and handed to no other instance
        assertThat(discoveryHelper.getInstanceId()).isEqualTo(ownInstance().getInstanceId());
        // Same host, another port and its own id. It must get "other", not the id cached for this
        // instance.
        NacosServiceInstance other = new NacosServiceInstance();
        other.setHost(ip);
        other.setPort(PORT + 1);
        other.setMetadata(Collections.singletonMap("nacos.instanceId", "other"));
        assertThat(discoveryHelper.getInstanceId(other)).isEqualTo("other");
    }

    /**
     * This application's instance as getInstances gives it, once nacos-client's next poll of the
     * stand-in (which pushes nothing) has seen its registration.
     */
    private NacosServiceInstanceDTO ownInstance() throws InterruptedException {
        await(() -> discoveryHelper.getInstances("buildrun-test").stream().anyMatch(dto -> dto.getPort() == PORT));
        return discoveryHelper.getInstances("buildrun-test").stream().filter(dto -> dto.getPort() == PORT).findFirst().get();
    }

    @Test
    void instanceViewsReadRegisteredMetadata() throws Exception {
        NacosServiceInstanceDTO instance = ownInstance();
        // Name and release are read from registered metadata. Version and appServiceId fall back
        // to UNKNOWN and -1.
        assertThat(instance.getServiceName()).isEqualTo("buildrun-test");
        assertThat(instance.getRelease()).isEqualTo("1.0.0");
        assertThat(instance.getVersion()).isEqualTo("UNKNOWN");
        assertThat(instance.getAppServiceId()).isEqualTo(-1);
        assertThat(instance.getInstanceId()).isEqualTo(instance.getMetadata().get("nacos.instanceId")).isNotNull();
        // The health URL is built from the host and this application's PORT. The registration time
        // is the metadata's epoch milliseconds turned into a Date.
        assertThat(instance.getHealthCheckUrl()).isEqualTo("http://" + instance.getHost() + ":" + PORT);
        assertThat(instance.getRegistrationTime())
                .isEqualTo(new Date(Long.parseLong(instance.getMetadata().get("registration.time"))));
    }
}

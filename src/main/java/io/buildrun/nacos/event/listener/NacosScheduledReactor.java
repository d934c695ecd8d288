/*
 * Polls Nacos on a fixed schedule for the service names in the configured group and subscribes to
 * each new one that no skip pattern matches. It unsubscribes from names that disappear. Each
 * naming event for a subscribed service leads to a fresh instance lookup, which is compared with
 * the last known list, and UP or DOWN payloads go out through the observable. servicesCache holds
 * the subscribed names and instancesCache holds the last known instances per service. The
 * scheduler thread and Nacos listener callbacks share both caches. Polling starts in the
 * constructor when enabled, and shutdown stops it.
 */
package io.buildrun.nacos.event.listener;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.utils.NamingUtils;

import io.buildrun.nacos.event.NacosEventProperties;
import io.buildrun.nacos.event.observable.NacosEventObservable;
import io.buildrun.nacos.event.payload.NacosEventPayload;
import io.buildrun.nacos.helper.NacosDiscoveryClientHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;
import org.springframework.util.PatternMatchUtils;

public class NacosScheduledReactor {

    private final Logger LOGGER = LoggerFactory.getLogger(NacosScheduledReactor.class);

    private ScheduledExecutorService executor;

    /**
     * A name is added only after its subscribe succeeds, so a failed subscribe is tried again on
     * the next poll.
     */
    private BlockingQueue<String> servicesCache = new LinkedBlockingQueue<>();

    /**
     * Keyed by the service name without its group prefix, as nacosEventHandler derives it.
     */
    private ConcurrentMap<String, List<Instance>> instancesCache = new ConcurrentHashMap<>();

    private NacosDiscoveryProperties nacosDiscoveryProperties;

    private NamingService namingService;

    /**
     * Consumers reach this through getNacosEventObservable to receive the UP and DOWN payloads.
     */
    private NacosEventObservable nacosEventObservable = new NacosEventObservable();

    private NacosEventProperties nacosEventProperties;

    private NacosDiscoveryClientHelper nacosDiscoveryClientHelper;

    public NacosScheduledReactor(NacosDiscoveryProperties nacosDiscoveryProperties,
                                 NacosEventProperties nacosEventProperties,
                                 NacosDiscoveryClientHelper nacosDiscoveryClientHelper) {
        this.nacosDiscoveryProperties = nacosDiscoveryProperties;
        this.nacosEventProperties = nacosEventProperties;
        this.nacosDiscoveryClientHelper = nacosDiscoveryClientHelper;
        namingService = nacosDiscoveryProperties.namingServiceInstance();
        if (!this.nacosEventProperties.getEnabled()) {
            return;
        }
        executor = new ScheduledThreadPoolExecutor(nacosEventProperties.getThreadCount(), r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName("io.buildrun.nacos.listener");
            return thread;
        });
        // The initial delay is zero. With a fixed rate, a run that takes longer than the period
        // delays the next run rather than overlapping it.
        executor.scheduleAtFixedRate(new ServiceScheduleTask(), 0, this.nacosEventProperties.getThreadPeriod(), TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the polling when the context closes; Spring calls it as the bean's destroy method.
     */
    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Order-preserving difference: keeps each element of list1 that list2 does not contain.
     */
    private List<String> getServiceReduceList(Collection<String> list1, Collection<String> list2) {
        return list1.stream()
                .filter(service -> !list2.contains(service))
                .collect(Collectors.toList());
    }

    private List<Instance> getInstanceReduceList(Collection<Instance> list1, Collection<Instance> list2) {
        final List<Instance> reduceList = new ArrayList<>();
        list1.forEach(instance -> {
            if (!list2.stream()
                    .anyMatch(other -> instanceEquals(instance, other))) {
                reduceList.add(instance);
            }
        });
        return reduceList;
    }

    private void nacosEventHandler(NamingEvent event) {
        // The event names the service with its group (group@@service); the lookup below adds the
        // group itself.
        String serviceName = NamingUtils.getServiceName(event.getServiceName());
        String groupName = event.getGroupName();
        // The default list is stored only by the put calls further down.
        List<Instance> instances = instancesCache.getOrDefault(serviceName, new ArrayList<>());
        List<Instance> allInstances;
        // If the lookup fails, the cached instances are kept and nothing is reported.
        try {
            allInstances = namingService.getAllInstances(serviceName, groupName);
        } catch (NacosException e) {
            e.printStackTrace();
            return;
        }
        // If the server reports no instances, every cached one is reported DOWN and the cache for
        // the service is emptied.
        if (ObjectUtils.isEmpty(allInstances)) {
            instances.forEach(instance -> nacosEventObservable.sendEvent(new NacosEventPayload(instance, "DOWN")));
            instancesCache.put(serviceName, new ArrayList<>());
            return;
        }
        // Cached [A, B] and server [B, C] give new [C], reported UP and added, so the cache
        // becomes [A, B, C].
        List<Instance> newInstances = getInstanceReduceList(allInstances, instances);

        // A new instance of this application itself also refreshes the helper's metadata cache.
        newInstances.forEach(instance -> {
            nacosEventObservable.sendEvent(new NacosEventPayload(instance, "UP"));
            if (nacosDiscoveryClientHelper.isCurrentInstance(instance.getIp(), instance.getPort())) {
                nacosDiscoveryClientHelper.updateMetadataCache(instance.getMetadata(), instance.getInstanceId());
            }
            instances.add(instance);
        });

        // Runs after the new instances are added. Those instances are present in allInstances, so
        // they are never reported as vanished; in the example, only A goes DOWN.
        List<Instance> vanishedInstances = getInstanceReduceList(instances, allInstances);
        vanishedInstances.forEach(instance -> {
            nacosEventObservable.sendEvent(new NacosEventPayload(instance, "DOWN"));
            instances.remove(instance);
        });
        instancesCache.put(serviceName, instances);
    }

    public NacosEventObservable getNacosEventObservable() {
        return nacosEventObservable;
    }

    public class ServiceScheduleTask implements Runnable {

        @Override
        public void run() {
            try {
                // Page 1 with size Integer.MAX_VALUE fetches every service name in the group in
                // one call.
                List<String> services = namingService.getServicesOfServer(1, Integer.MAX_VALUE, nacosDiscoveryProperties.getGroup()).getData();
                // New services, less those whose names match a skip-services pattern.
                List<String> newServices = getServiceReduceList(services, servicesCache).stream()
                        .filter(service -> !PatternMatchUtils.simpleMatch(nacosEventProperties.getSkipServices(), service))
                        .collect(Collectors.toList());

                // Uses the cache as it stood before this run, so services subscribed in this run
                // cannot appear here.
                List<String> vanishedServices = getServiceReduceList(servicesCache, services);

                if (!ObjectUtils.isEmpty(newServices)) {
                    newServices.forEach(service -> {
                        try {
                            namingService.subscribe(service, nacosDiscoveryProperties.getGroup(), (event) -> {
                                if (event instanceof NamingEvent) {
                                    nacosEventHandler((NamingEvent) event);
                                }
                            });
                            servicesCache.add(service);
                        } catch (NacosException e) {
                            e.printStackTrace();
                        }
                    });
                }

                if (!ObjectUtils.isEmpty(vanishedServices)) {
                    vanishedServices.forEach(service -> {
                        try {
                            // On success, the name leaves servicesCache, so if the service
                            // reappears a later poll subscribes to it again.
                            namingService.unsubscribe(service, nacosDiscoveryProperties.getGroup(), (event) -> {
                                if (event instanceof NamingEvent) {
                                    LOGGER.info("remove nacos service [{}] listener", ((NamingEvent) event).getServiceName());
                                }
                            });
                            servicesCache.remove(service);
                        } catch (NacosException e) {
                            e.printStackTrace();
                        }
                    });
                }
            } catch (NacosException e) {
                // A failed service listing ends only this run. Only NacosException is caught, and
                // under ScheduledExecutorService any exception that escapes run cancels all later
                // runs.
                e.printStackTrace();
            }
        }
    }

    private String getInstanceName(Instance instance) {
        return instance.getServiceName() + ":" + instance.getIp() + ":" + instance.getPort();
    }

    private Boolean instanceEquals(Instance i1, Instance i2) {
        return getInstanceName(i1).equals(getInstanceName(i2));
    }
}

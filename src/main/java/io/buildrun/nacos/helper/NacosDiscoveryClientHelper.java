package io.buildrun.nacos.helper;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.discovery.NacosDiscoveryClient;

import io.buildrun.nacos.dto.NacosServiceInstanceDTO;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.context.annotation.Lazy;

public class NacosDiscoveryClientHelper {

    /**
     * Holds this application's own instance metadata; once filled it is returned whenever
     * getInstanceMetadata is passed that instance.
     */
    private Map<String, String> metadataMapCache = new ConcurrentHashMap<>();

    @Value("${spring.application.name}")
    private String applicationName;

    /**
     * Optional and lazy: the client is resolved on first use, not at startup.
     */
    @Autowired(required = false)
    @Lazy
    private NacosDiscoveryClient nacosDiscoveryClient;

    /**
     * The address and port that this application registered with.
     */
    @Autowired
    private NacosDiscoveryProperties nacosDiscoveryProperties;

    public List<String> getServices() {
        return nacosDiscoveryClient.getServices();
    }

    public ServiceInstance getCurrentInstance() throws UnknownHostException {
        return getInstance(applicationName);
    }

    public List<NacosServiceInstanceDTO> getInstances(String serviceId) {
        List<ServiceInstance> serviceInstances = nacosDiscoveryClient.getInstances(serviceId);
        List<NacosServiceInstanceDTO> instances = new ArrayList<>();
        serviceInstances.forEach(serviceInstance -> {
            NacosServiceInstanceDTO instanceDTO = new NacosServiceInstanceDTO();
            // Copies the properties whose names match between ServiceInstance and the DTO.
            BeanUtils.copyProperties(serviceInstance, instanceDTO);
            instances.add(instanceDTO);
        });

        return instances;
    }

    /**
     * 获取这台机器上的实例信息
     *
     * @param serviceId 服务名称
     * @return 实例信息
     * @throws UnknownHostException 获取不到主机时抛出的异常
     */
    public ServiceInstance getInstance(String serviceId) throws UnknownHostException {
        // 使用本机注册的 ip 和端口匹配实例
        // Matches the address and port of this application's registration, so null comes back
        // before it registered.
        return getInstance(serviceId, nacosDiscoveryProperties.getIp(), nacosDiscoveryProperties.getPort());
    }

    /**
     * 根据服务名称、ip 和端口获取实例信息
     *
     * @param serviceId 服务名称
     * @param ip        实例 ip
     * @param port      实例端口
     * @return 实例信息，找不到时返回 null
     */
    public ServiceInstance getInstance(String serviceId, String ip, int port) throws UnknownHostException {
        List<NacosServiceInstanceDTO> instances = getInstances(serviceId);
        for (ServiceInstance instance : instances) {
            // Both the address string and the port must match exactly.
            if (ip.equals(instance.getHost()) && port == instance.getPort()) {
                return instance;
            }
        }
        return null;
    }

    public String getInstanceId() throws UnknownHostException {
        // The id is read from the cached metadata under the "nacos.instanceId" key.
        return getInstanceMetadata().get("nacos.instanceId");
    }


    public String getInstanceId(ServiceInstance instance) throws UnknownHostException {
        return getInstanceMetadata(instance).get("nacos.instanceId");
    }

    public Map<String, String> getInstanceMetadata() throws UnknownHostException {
        return getInstanceMetadata(getInstance(applicationName));
    }

    public Map<String, String> getInstanceMetadata(ServiceInstance instance) {
        // Another instance gives its own metadata. For this application's instance, once the cache
        // is non-empty it is returned until updateMetadataCache replaces the contents.
        if (!isCurrentInstance(instance.getHost(), instance.getPort())) {
            return instance.getMetadata();
        }
        if (metadataMapCache.size() > 0) {
            return metadataMapCache;
        }
        return updateMetadataCache(instance.getMetadata(), instance.getInstanceId());
    }

    public Map<String, String> updateMetadataCache(Map<String, String> metadata, String instanceId) {
        // Replaces the whole cache, and the live map is returned. Metadata as Nacos itself lists it
        // has no instance id, so the given one is added under the key that getInstanceId reads.
        metadataMapCache.clear();
        metadataMapCache.putAll(metadata);
        metadataMapCache.computeIfAbsent("nacos.instanceId", key -> instanceId);
        return metadataMapCache;
    }

    public Boolean isCurrentInstance(String ip, int port) {
        return nacosDiscoveryProperties.getIp().equals(ip) && nacosDiscoveryProperties.getPort() == port;
    }


}

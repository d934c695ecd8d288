/*
 * Gives a read view of a Nacos service instance in which the getters derive service name, release,
 * version, app service id, instance id, health URL and registration time from the instance's
 * metadata map. They use keys that NacosDiscoveryClientAutoConfiguration writes at registration.
 * The private fields are written only by the setters. When the metadata is null or empty, or a key
 * is missing, the getters return fixed fallbacks such as "UNKNOWN", -1, "" or the current time.
 */
package io.buildrun.nacos.dto;

import com.alibaba.cloud.nacos.NacosServiceInstance;

import java.util.Date;

import org.springframework.util.ObjectUtils;

public class NacosServiceInstanceDTO extends NacosServiceInstance {

    public static final String ACTUATOR_ENV = "/actuator/env";

    private String serviceName;

    private String release;

    private String version;

    private int appServiceId;

    private String healthCheckUrl;

    private Date registrationTime;

    public String getServiceName() {
        // ObjectUtils.isEmpty covers both a null and an empty map, so either one gives "UNKNOWN".
        if (!ObjectUtils.isEmpty(this.getMetadata()) && this.getMetadata().containsKey("BUILDRUN_IO_APPLICATION")) {
            return this.getMetadata().get("BUILDRUN_IO_APPLICATION");
        }
        return "UNKNOWN";
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getRelease() {
        if (!ObjectUtils.isEmpty(this.getMetadata()) && this.getMetadata().containsKey("BUILDRUN_IO_RELEASE")) {
            return this.getMetadata().get("BUILDRUN_IO_RELEASE");
        }
        return "UNKNOWN";
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public String getVersion() {
        if (!ObjectUtils.isEmpty(this.getMetadata()) && this.getMetadata().containsKey("BUILDRUN_IO_VERSION")) {
            return this.getMetadata().get("BUILDRUN_IO_VERSION");
        }
        return "UNKNOWN";
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getAppServiceId() {
        if (!ObjectUtils.isEmpty(this.getMetadata()) && this.getMetadata().containsKey("BUILDRUN_IO_APP_SERVICE_ID")) {
            // Integer.parseInt throws NumberFormatException if the stored value is not a decimal
            // integer. A missing key gives -1.
            return Integer.parseInt(this.getMetadata().get("BUILDRUN_IO_APP_SERVICE_ID"));
        }
        return -1;
    }

    public void setAppServiceId(int appServiceId) {
        this.appServiceId = appServiceId;
    }

    public String getInstanceId() {
        if (!ObjectUtils.isEmpty(this.getMetadata())) {
            // Falls back to serviceId:version, for example "orders:1.2", or "orders:UNKNOWN" when
            // no version is in the metadata. Completely empty metadata gives "UNKNOWN" instead.
            return this.getMetadata().getOrDefault("nacos.instanceId", getServiceId() + ":" + getVersion());
        }
        return "UNKNOWN";
    }

    public void setHealthCheckUrl(String healthCheckUrl) {
        this.healthCheckUrl = healthCheckUrl;
    }

    public String getHealthCheckUrl() {
        if (!ObjectUtils.isEmpty(this.getMetadata())) {
            return "http://" + this.getHost() + ":" + this.getMetadata().getOrDefault("management.port", String.valueOf(this.getPort()));
        }
        return "";
    }

    public Date getRegistrationTime() {
        if (!ObjectUtils.isEmpty(this.getMetadata()) && this.getMetadata().containsKey("registration.time")) {
            // Long.valueOf throws NumberFormatException on non-numeric text. Without the key, each
            // call returns the time of that call.
            return new Date(Long.valueOf(this.getMetadata().get("registration.time")));
        }
        return new Date();
    }

    public void setRegistrationTime(Date registrationTime) {
        this.registrationTime = registrationTime;
    }
}

package io.buildrun.nacos.event.payload;

import com.alibaba.nacos.api.naming.pojo.Instance;

/**
 * One instance change sent to the observers of NacosEventObservable: status is "UP" for a new
 * instance and "DOWN" for a vanished one.
 */
public class NacosEventPayload {

    private Instance instance;

    private String status;

    public NacosEventPayload(Instance instance, String status) {
        this.instance = instance;
        this.status = status;
    }

    public Instance getInstance() {
        return instance;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "NacosEventPayload{" +
                "instance=" + instance +
                ", status='" + status + '\'' +
                '}';
    }
}

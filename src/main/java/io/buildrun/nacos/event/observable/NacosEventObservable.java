/*
 * Sends an event payload to observers; setChanged must come first or notifyObservers delivers
 * nothing.
 */
package io.buildrun.nacos.event.observable;

import io.buildrun.nacos.event.payload.NacosEventPayload;

import java.util.Observable;

public class NacosEventObservable extends Observable {

    public NacosEventObservable() {}

    public void sendEvent(NacosEventPayload event) {
        setChanged();
        notifyObservers(event);
    }
}

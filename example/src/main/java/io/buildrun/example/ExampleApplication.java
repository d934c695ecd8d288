package io.buildrun.example;

import io.buildrun.nacos.event.listener.NacosScheduledReactor;
import io.buildrun.nacos.event.payload.NacosEventPayload;
import io.choerodon.core.ribbon.GrayRuleCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The host of the starter: registers in Nacos when its web server starts, logs every instance
 * event and owns the GrayRuleCache that the starter fills from the shared config.
 */
@SpringBootApplication
public class ExampleApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public GrayRuleCache grayRuleCache() {
        return new GrayRuleCache();
    }

    @Autowired
    public void logEvents(NacosScheduledReactor nacosScheduledReactor) {
        nacosScheduledReactor.getNacosEventObservable().addObserver((observable, event) -> {
            NacosEventPayload payload = (NacosEventPayload) event;
            LOGGER.info("nacos event {} {}", payload.getStatus(), payload.getInstance());
        });
    }
}

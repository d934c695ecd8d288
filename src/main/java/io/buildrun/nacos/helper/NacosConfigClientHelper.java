/*
 * Loads gray routing rules from Nacos into GrayRuleCache and keeps them current. At startup, when
 * config is enabled and shared configs exist, initLbConfig builds a ConfigService for the
 * configured server. It then registers a listener on the first shared config's data id and group
 * and fetches that config once. Both paths parse the JSON through getGrayServices and hand the
 * resulting map to updateCache. The public methods do nothing, or return null, until the service
 * exists.
 */
package io.buildrun.nacos.helper;

import com.alibaba.cloud.nacos.NacosConfigProperties;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.choerodon.core.nacos.GrayServiceDTO;
import io.choerodon.core.ribbon.GrayRuleCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.ObjectUtils;

public class NacosConfigClientHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(NacosConfigClientHelper.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Value("${spring.cloud.nacos.config.enabled: true}")
    private boolean nacosEnabled;

    /**
     * Set only by initLbConfig; they stay null when config is disabled or no shared config exists,
     * which the configService null checks depend on.
     */
    private String serverAddr;
    private String lbConfigDataId;
    private String lbConfigGroup;
    private ConfigService configService;
    private NacosConfigProperties nacosConfigProperties;

    private GrayRuleCache grayRuleCache;

    public NacosConfigClientHelper(NacosConfigProperties nacosConfigProperties,
                                   GrayRuleCache grayRuleCache) {
        this.nacosConfigProperties = nacosConfigProperties;
        this.grayRuleCache = grayRuleCache;
    }

    @PostConstruct
    private void initLbConfig() throws NacosException {
        // Only the first shared config entry supplies the data id and group watched for gray
        // rules, and only when config is enabled and shared configs are set.
        if (nacosEnabled && !ObjectUtils.isEmpty(nacosConfigProperties.getSharedConfigs())) {
            NacosConfigProperties.Config lbConfig = nacosConfigProperties.getSharedConfigs().get(0);
            serverAddr = nacosConfigProperties.getServerAddr();
            lbConfigDataId = lbConfig.getDataId();
            lbConfigGroup = lbConfig.getGroup();
            // create config service
            configService = createConfigService();
            // 监听共享配置
            listenSharedConfig();
            // 首次加载配置
            updateCache(getSharedConfig());
        }
    }

    /**
     * Only the server address is given to the factory, so every other client setting keeps its
     * default.
     */
    private ConfigService createConfigService() throws NacosException {
        Properties properties = new Properties();
        properties.put("serverAddr", serverAddr);
        return NacosFactory.createConfigService(properties);
    }

    public void publishSharedConfig(String content) throws NacosException {
        if (configService == null) {
            return;
        }
        // Content is published verbatim to the watched data id and group, so the listener from
        // listenSharedConfig receives it and refreshes the cache.
        configService.publishConfig(lbConfigDataId, lbConfigGroup, content);
    }

    public Map<String, List<GrayServiceDTO>> getSharedConfig() throws NacosException {
        if (configService == null) {
            return null;
        }
        // The third argument is a read timeout in milliseconds; the raw text is then parsed,
        // giving null for empty or invalid JSON.
        String content = configService.getConfig(lbConfigDataId, lbConfigGroup, 5000);
        return getGrayServices(content);
    }

    public void listenSharedConfig() throws NacosException {
        if (configService == null) {
            return;
        }
        configService.addListener(lbConfigDataId, lbConfigGroup, new Listener() {
            @Override
            public Executor getExecutor() {
                // Returning null makes the Nacos client run receiveConfigInfo on its own
                // notification thread.
                return null;
            }

            @Override
            public void receiveConfigInfo(String configInfo) {
                // An empty or unparseable push yields null, which updateCache ignores, so the
                // earlier rules stay in place.
                updateCache(getGrayServices(configInfo));
            }
        });
    }

    // 更新本地缓存
    public void updateCache(Map<String, List<GrayServiceDTO>> configs) {
        if (!nacosEnabled) {
            return;
        }
        if (configs == null) {
            return;
        }
        // Both caches are rebuilt from the same map, config first, then tree.
        grayRuleCache.updateConfigCache(configs);
        grayRuleCache.updateTreeCache(configs);
    }

    /**
     * For example {"svc-a":[{...},{...}]} becomes a map with key svc-a mapped to a list of two
     * GrayServiceDTO; null or empty content returns null without parsing.
     */
    private Map<String, List<GrayServiceDTO>> getGrayServices(String content) {
        if (ObjectUtils.isEmpty(content)) {
            return null;
        }
        Map<String, List<GrayServiceDTO>> configs = new HashMap<>();
        try {
            Map<String, Object> jsonConfigs = MAPPER.readValue(content, Map.class);
            jsonConfigs.forEach((k, v) -> {
                configs.put(k, MAPPER.convertValue(v, new TypeReference<List<GrayServiceDTO>>() {
                }));
            });
        } catch (IOException e) {
            // After a parse error null is returned, so updateCache keeps the existing rules.
            LOGGER.error("Convert config json error.Json Content: {}", content);
            return null;
        }
        return configs;
    }

}

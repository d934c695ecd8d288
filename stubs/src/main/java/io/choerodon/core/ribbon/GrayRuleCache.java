/*
 * Stand-in for io.choerodon.core.ribbon.GrayRuleCache of the starter's maker's library, which is
 * not fetched here. It keeps what each update hands it and logs it.
 */
package io.choerodon.core.ribbon;

import io.choerodon.core.nacos.GrayServiceDTO;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class GrayRuleCache {
    private static final Logger LOGGER = Logger.getLogger(GrayRuleCache.class.getName());

    private volatile Map<String, List<GrayServiceDTO>> configCache;
    private volatile Map<String, List<GrayServiceDTO>> treeCache;

    public void updateConfigCache(Map<String, List<GrayServiceDTO>> configs) {
        configCache = configs;
        LOGGER.info("gray rule config cache: " + configs);
    }

    public void updateTreeCache(Map<String, List<GrayServiceDTO>> configs) {
        treeCache = configs;
        LOGGER.info("gray rule tree cache: " + configs);
    }

    public Map<String, List<GrayServiceDTO>> getConfigCache() {
        return configCache;
    }

    public Map<String, List<GrayServiceDTO>> getTreeCache() {
        return treeCache;
    }
}

/*
 * Stand-in for io.choerodon.core.nacos.GrayServiceDTO of the starter's maker's library, which is
 * not fetched here. It keeps a gray rule's properties as its JSON gives them.
 */
package io.choerodon.core.nacos;

import java.util.LinkedHashMap;

public class GrayServiceDTO extends LinkedHashMap<String, Object> {
}

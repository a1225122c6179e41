/*
 * Template with fixed placeholder values copied from a map at construction; later map changes are
 * not seen.
 */
package net.tornetro.sdk.config.template;

import java.util.Map;

public class MapTemplate extends AbstractTemplate {
    public MapTemplate(Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            getters.put(entry.getKey(), new ConstantValue(entry.getValue()));
        }
    }
}

/*
 * Looks up logic entries in logic.json, which is loaded from the classpath once, when the
 * component is created. getValue turns an entry into a LogicResource with its path and cache
 * settings, and getRes returns every field of the entry as text. An unknown name or a missing
 * logic.json gives an empty entry: path and cacheKey are null, cache is false and time is 0.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.resource.core.ResourceIndexer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * logic注册表（类路径下的 logic.json）
 */
@Component
public class LogicMapper {

    private final JSONObject registry = ResourceIndexer.getJson("logic.json");

    public LogicResource<String> getValue(String name) {
        // A name whose value is not a JSON object also falls back to the empty entry.
        JSONObject entry = registry.optJSONObject(name, new JSONObject());
        return new LogicResource<>(name, entry.optString("path", null), entry.optBoolean("cache"),
                entry.optLong("time"), entry.optString("cacheKey", null));
    }

    public Map<String, String> getRes(String name) {
        JSONObject entry = registry.optJSONObject(name, new JSONObject());
        Map<String, String> res = new HashMap<>();
        // Values become text through String.valueOf, so true becomes "true" and a nested object
        // becomes its JSON text.
        entry.keySet().forEach(key -> res.put(key, String.valueOf(entry.get(key))));
        return res;
    }

    /**
     * logic资源
     */
    public static class LogicResource<T> {

        /**
         * The name the entry was looked up by.
         */
        private final String alias;

        private final T path;

        private final boolean cache;

        /**
         * The entry's raw time value, 0 when absent.
         */
        private final long time;

        /**
         * The entry's cacheKey text, or null when absent.
         */
        private final String cacheKey;

        public LogicResource(String alias, T path, boolean cache, long time, String cacheKey) {
            this.alias = alias;
            this.path = path;
            this.cache = cache;
            this.time = time;
            this.cacheKey = cacheKey;
        }

        public String getAlias() {
            return alias;
        }

        public T getPath() {
            return path;
        }

        public boolean getCache() {
            return cache;
        }

        public long getTime() {
            return time;
        }

        public String getCacheKey() {
            return cacheKey;
        }
    }
}

/*
 * Creates one instance of each class listed in plugin.json, keyed by alias, when this class is
 * first initialized. Each class needs an accessible no-argument constructor. Any failure stops
 * initialization with an ExceptionInInitializerError, so the map cannot be used afterwards.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.resource.core.ResourceIndexer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 插件注册表（类路径下的 plugin.json）
 */
public class PluginMapper {

    public static final Map<String, Object> pluginMap = new HashMap<>();

    static {
        JSONObject plugins = ResourceIndexer.getJson("plugin.json");
        for (String alias : plugins.keySet()) {
            try {
                pluginMap.put(alias, Class.forName(plugins.getString(alias)).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new ServiceException("插件加载失败: " + alias + "，" + e);
            }
        }
    }
}

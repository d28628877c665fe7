/*
 * Reads classpath files as UTF-8 text or as JSON. getString turns a missing file or a read error
 * into a ServiceException naming the type, name and path. getJson checks for the file first, so a
 * missing file gives an empty object, while invalid JSON content still throws.
 */
package com.af.v4.system.common.resource.core;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 资源读取
 */
public class ResourceIndexer {

    public static String getString(ResourceType type, String name, String path) {
        try (InputStream stream = ResourceIndexer.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                throw new ServiceException(type + "资源文件未找到: " + name + "，路径：" + path);
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ServiceException(type + "资源读取失败: " + name + "，" + e.getMessage());
        }
    }

    /**
     * 类路径下的 JSON 文件，文件不存在时为空对象
     */
    public static JSONObject getJson(String path) {
        if (ResourceIndexer.class.getClassLoader().getResource(path) == null) {
            return new JSONObject();
        }
        // The path is also used as the name, and the type is LOGIC for every file, including
        // plugin.json.
        return new JSONObject(getString(ResourceType.LOGIC, path, path));
    }
}

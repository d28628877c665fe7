/*
 * Builds Redis keys for cached logic results and their locks from the logic name and the params
 * text, for example LogicDataCache@count@{run=1}.
 */
package com.af.v4.system.common.resource.cache;

/**
 * 缓存键
 */
public class CacheKey {

    public static String getLogicDataCacheKey(String logicName, String params) {
        return "LogicDataCache@" + logicName + "@" + params;
    }

    public static String getLogicDataCacheLockKey(String logicName, String params) {
        return "LogicDataCacheLock@" + logicName + "@" + params;
    }
}

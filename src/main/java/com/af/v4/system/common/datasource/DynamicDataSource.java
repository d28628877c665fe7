/*
 * Keeps a data source name for each thread. Each thread sees only its own value, which is null
 * until set.
 */
package com.af.v4.system.common.datasource;

/**
 * 当前线程的数据源名称
 */
public class DynamicDataSource {

    private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<>();

    public static String getDataSource() {
        return DATA_SOURCE.get();
    }

    public static void setDataSource(String dataSource) {
        DATA_SOURCE.set(dataSource);
    }

    /**
     * Removes the value so a reused thread does not carry it into later work.
     */
    public static void clearDataSource() {
        DATA_SOURCE.remove();
    }
}

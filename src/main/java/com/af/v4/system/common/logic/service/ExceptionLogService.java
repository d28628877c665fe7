/*
 * Puts a line naming the business type in front of a stack trace. LOGIC is the only type.
 */
package com.af.v4.system.common.logic.service;

/**
 * 异常日志信息
 */
public class ExceptionLogService {

    public static String getErrorInfo(String stack, BusinessType type) {
        return "业务类型: " + type + "\n" + stack;
    }

    public enum BusinessType {
        LOGIC
    }
}

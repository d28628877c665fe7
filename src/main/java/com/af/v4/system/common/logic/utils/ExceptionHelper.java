/*
 * Returns a throwable's stack trace, causes included, as the same text printStackTrace would
 * write.
 */
package com.af.v4.system.common.logic.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public class ExceptionHelper {

    public static String stackToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}

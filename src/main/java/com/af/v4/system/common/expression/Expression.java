/*
 * Runs a JEXL script with the given map as its variables and returns the script's last value. All
 * calls share one engine, which lets scripts call any method of the objects they receive and
 * create objects with new(...). Errors stay JexlException unless their cause is a
 * ServiceException.
 */
package com.af.v4.system.common.expression;

import com.af.v4.system.common.core.exception.ServiceException;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * 表达式执行（JEXL）
 */
public class Expression {

    // 脚本可调用传入对象的方法，并可用 new(...) 创建对象
    private static final JexlEngine ENGINE = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED)
            .features(JexlFeatures.createDefault().newInstance(true)).create();

    public static Object run(String source, Map<String, Object> params) {
        try {
            // The script is compiled anew on each call; for example, "a + 1" with a=2 gives 3.
            return ENGINE.createScript(source).execute(new MapContext(params));
        } catch (JexlException e) {
            // JEXL 已拆掉反射调用的包装：脚本所调方法抛出的业务异常原样抛出
            if (e.getCause() instanceof ServiceException serviceException) {
                throw serviceException;
            }
            throw e;
        }
    }
}

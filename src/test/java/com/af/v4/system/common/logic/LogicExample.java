/*
 * Command-line demo that starts a Spring context over com.af.v4, runs the logic named by the first
 * argument with the second as params text, and prints the result.
 */
package com.af.v4.system.common.logic;

import com.af.v4.system.common.logic.service.LogicService;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：按名称执行logic，参数为文本，例如 sum '{"a":1,"b":2}'
 */
public class LogicExample {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4")) {
            // Both arguments are required; with fewer, args[1] throws
            // ArrayIndexOutOfBoundsException.
            System.out.println(context.getBean(LogicService.class).run(args[0], args[1]));
        }
    }
}

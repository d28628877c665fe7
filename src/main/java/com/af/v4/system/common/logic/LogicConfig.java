/*
 * Declares an executor bean named logicAsyncTaskExecutor whose thread names start with
 * logic-async-.
 */
package com.af.v4.system.common.logic;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * logic配置
 */
@Configuration
public class LogicConfig {

    @Bean
    public ThreadPoolTaskExecutor logicAsyncTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // The core size equals the CPU count, so 8 processors give 8 core threads. The other
        // limits keep ThreadPoolTaskExecutor's defaults.
        executor.setCorePoolSize(Runtime.getRuntime().availableProcessors());
        executor.setThreadNamePrefix("logic-async-");
        return executor;
    }
}

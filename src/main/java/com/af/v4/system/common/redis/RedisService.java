/*
 * Wraps a Redisson client for one Redis server: it stores values as JSON text and runs code under
 * a distributed lock. The address comes from the system property redis.address and is read once,
 * when the bean is built. The client shuts down when Spring destroys the bean.
 */
package com.af.v4.system.common.redis;

import com.af.v4.system.common.core.exception.ServiceException;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;

/**
 * Redis服务，地址取系统属性 redis.address
 */
@Service
public class RedisService implements DisposableBean {

    private final RedissonClient client;

    public RedisService() {
        Config config = new Config();
        // StringCodec keeps buckets as plain strings, which holds the JSON text that set writes.
        config.setCodec(StringCodec.INSTANCE);
        config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://localhost:6379"));
        client = Redisson.create(config);
    }

    public Object get(String key) {
        String text = client.<String>getBucket(key).get();
        // A missing or expired key gives null. Otherwise the single element that set wrapped comes
        // back; for example, stored text [{"n":5}] returns a JSONObject.
        return text == null ? null : new JSONArray(text).get(0);
    }

    public void set(String key, Object value, long seconds) {
        // 值放进 JSON 数组保存，取出时保持 JSONObject 等类型
        client.getBucket(key).set(new JSONArray().put(value).toString(), Duration.ofSeconds(seconds));
    }

    public void lock(String key, long waitSeconds, long leaseSeconds, Runnable body) {
        RLock lock = client.getLock(key);
        try {
            // If the lock is not obtained within waitSeconds, the body is skipped silently and no
            // error is raised. leaseSeconds limits how long the lock is held before Redisson frees
            // it on its own.
            if (!lock.tryLock(waitSeconds, leaseSeconds, TimeUnit.SECONDS)) {
                return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceException("等待锁时被中断: " + key);
        }
        try {
            body.run();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void destroy() {
        client.shutdown();
    }
}

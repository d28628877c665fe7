/*
 * Tests LogicService in one Spring context scanned from com.af.v4, which all tests share and which
 * closes after the last one. The tests need a reachable Redis server and the logic definitions on
 * the test classpath. They cover params parsing, Redis caching and expiry, data source choice,
 * async runs, expressions, error mapping and remote calls.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.api.RemoteLogicStub;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.cache.CacheKey;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import static org.junit.jupiter.api.Assertions.*;

/**
 * LogicService 测试：Spring 上下文与真实 Redis
 */
class LogicServiceTest {

    static AnnotationConfigApplicationContext context;

    static LogicService logicService;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext("com.af.v4");
        logicService = context.getBean(LogicService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * String params go to the text overload and any other value is cast to JSONObject. The result
     * is cast to JSONObject.
     */
    private static JSONObject run(String name, Object params) {
        return (JSONObject) (params instanceof String text ? logicService.run(name, text) : logicService.run(name, (JSONObject) params));
    }

    @Test
    void runsLogicWithJsonParams() {
        assertEquals(3, run("sum", new JSONObject("{\"a\":1,\"b\":2}")).getInt("sum"));
    }

    @Test
    void parsesParamsText() {
        assertEquals(5, run("sum", "{\"a\":2,\"b\":3}").getInt("sum"));
        // When params have a data object, the logic is expected to see data's fields (4 + 5 = 9)
        // and to receive the whole original text as standardData, where id 7 is found.
        JSONObject envelope = run("sum", "{\"data\":{\"a\":4,\"b\":5},\"id\":7}");
        assertEquals(9, envelope.getInt("sum"));
        assertEquals(7, new JSONObject(envelope.getString("standardData")).getInt("id"));
        // When data is not an object, the params are expected to stay as given, so data comes back
        // as 1.
        assertEquals(1, run("sum", "{\"data\":1,\"a\":1}").getInt("data"));
        // Blanks around the text are expected to be trimmed: array text arrives under arr and XML
        // text under xml.
        assertEquals(2, run("sum", " [1,2] ").getJSONArray("arr").length());
        assertEquals("<a>1</a>", run("sum", " <a>1</a> ").getString("xml"));
    }

    @Test
    void cachesResultInRedis() {
        // nanoTime makes the params unique, so a result cached by an earlier run cannot match.
        JSONObject params = new JSONObject().put("run", System.nanoTime());
        long n = run("count", params).getLong("n");
        assertEquals(n, run("count", params).getLong("n"));
        // The key is built from the params sorted into a TreeMap, for example {run=123}, so the
        // service is expected to key its cache the same way.
        Object cached = context.getBean(RedisService.class).get(CacheKey.getLogicDataCacheKey("count", new TreeMap<>(params.toMap()).toString()));
        assertEquals(n, ((JSONObject) cached).getLong("n"));
        // New params miss the cache and give a different n.
        assertNotEquals(n, run("count", new JSONObject().put("run", System.nanoTime())).getLong("n"));
    }

    @Test
    void cacheLifetimeComesFromResultOrResource() throws InterruptedException {
        // cacheTime 1 in the params is expected to give a one-second lifetime, so after 1.5
        // seconds the result is computed again.
        JSONObject shortLived = new JSONObject().put("run", System.nanoTime()).put("cacheTime", 1);
        long n = run("count", shortLived).getLong("n");
        assertEquals(n, run("count", shortLived).getLong("n"));
        Thread.sleep(1500);
        assertNotEquals(n, run("count", shortLived).getLong("n"));
        JSONObject params = new JSONObject().put("run", System.nanoTime());
        // countNoStore is expected not to be cached, so two identical calls give different values.
        assertNotEquals(run("countNoStore", params).getLong("n"), run("countNoStore", params).getLong("n"));
    }

    @Test
    void runsOnDataSourceAndClearsIt() {
        // Without a third argument, ds1 is expected to come from the logic's own settings, and an
        // explicit ds2 overrides it.
        assertEquals("ds1", logicService.run("dataSource", new JSONObject()));
        assertEquals("ds2", logicService.run("dataSource", new JSONObject(), "ds2"));
        // The thread's data source is expected to be cleared once a run ends.
        assertNull(DynamicDataSource.getDataSource());
        DynamicDataSource.setDataSource("stale");
        // A stale value set beforehand is expected not to reach noDataSource, which then returns
        // an empty string.
        assertEquals("", logicService.run("noDataSource", new JSONObject()));
    }

    @Test
    void runsAsyncAndFailureGivesNull() throws Exception {
        assertEquals(3, ((JSONObject) logicService.runAsync("sum", "{\"a\":1,\"b\":2}").get()).getInt("sum"));
        // An unknown logic run asynchronously is expected to complete with null instead of
        // failing.
        assertNull(logicService.runAsync("unknown", new JSONObject()).get());
        // A second context with an extra ThreadPoolTaskExecutor bean checks that runAsync still
        // works when two executors exist.
        try (AnnotationConfigApplicationContext two = new AnnotationConfigApplicationContext()) {
            two.registerBean("otherExecutor", ThreadPoolTaskExecutor.class);
            two.scan("com.af.v4");
            two.refresh();
            assertEquals(3, ((JSONObject) two.getBean(LogicService.class).runAsync("sum", "{\"a\":1,\"b\":2}").get()).getInt("sum"));
        }
    }

    @Test
    void runsExpression() {
        assertEquals(3, logicService.runExpression("a + 1", Map.of("a", 2)));
    }

    @Test
    void failuresBecomeServiceExceptions() {
        // An unknown name is expected to give a fixed message.
        ServiceException unknown = assertThrows(ServiceException.class, () -> run("unknown", new JSONObject()));
        assertEquals("业务逻辑未找到: unknown", unknown.getMessage());
        ServiceException failed = assertThrows(ServiceException.class, () -> run("fail", new JSONObject()));
        // A runtime error inside a logic is expected to become the generic message, with the
        // original error text kept in the detail message.
        assertEquals("服务器内部错误", failed.getMessage());
        assertTrue(failed.getDetailMessage().contains("JSONObject[\"missing\"] not found"), failed.getDetailMessage());
        // A logic that calls an unknown one is expected to pass the inner message through
        // unchanged.
        assertEquals("业务逻辑未找到: unknown", assertThrows(ServiceException.class, () -> run("nested", new JSONObject())).getMessage());
        assertTrue(assertThrows(ServiceException.class, () -> run("lost", new JSONObject())).getMessage().contains("lost"));
    }

    @Test
    void runsLogicOnRemoteService() throws Exception {
        try (RemoteLogicStub remote = new RemoteLogicStub(logicService)) {
            // RemoteLogicService reads the property on each call, so setting it here sends
            // requests to the stub's loopback port. The property stays set after the test.
            System.setProperty("remote.logic.url", remote.getUrl());
            assertEquals(3, logicService.remoteRun("other", "sum", new JSONObject("{\"a\":1,\"b\":2}")).getInt("sum"));
            ServiceException unknown = assertThrows(ServiceException.class, () -> logicService.remoteRun("other", "unknown", "{}"));
            assertEquals("业务逻辑未找到: unknown", unknown.getMessage());
        }
    }
}

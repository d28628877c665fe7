/*
 * Runs named logic scripts: it looks up a script resource by name and evaluates its source with a
 * set of service objects bound as script variables. When the resource enables caching, results are
 * kept in Redis under a key built from the logic name and its parameters, and a distributed lock
 * guards filling that key. Each evaluation goes through a timing monitor that logs how long it
 * took and, for local runs, clears the thread's dynamic data source afterwards. String parameters
 * are parsed as XML text, a JSON object or a JSON array first, and the async and remote variants
 * end up in these same paths.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.gpt.service.PromptService;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.service.SqlService;
import com.af.v4.system.common.logic.utils.ExceptionHelper;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.cache.CacheKey;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.PluginMapper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * logic公共方法
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class LogicService {

    /**
     * Used for the service's own log lines.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);

    /**
     * Log4j logger handed to scripts as the "log" variable.
     */
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger(LogicService.class);

    private final SqlService sqlService;

    private final LogicNewTranService logicNewTranService;

    private final RedisService redisService;

    private final RemoteLogicService remoteLogicService;

    private final RemoteEntityService remoteEntityService;

    private final EntityService entityService;

    private final PromptService promptService;

    private final LogicMapper logicMapper;

    /**
     * Executor used only by runAsync.
     */
    private final ThreadPoolTaskExecutor taskExecutor;

    public LogicService(SqlService sqlService, LogicNewTranService logicNewTranService, RedisService redisService, RemoteLogicService remoteLogicService,
                        RemoteEntityService remoteEntityService, EntityService entityService, PromptService promptService, LogicMapper logicMapper,
                        @Qualifier("logicAsyncTaskExecutor") ThreadPoolTaskExecutor taskExecutor) {
        this.sqlService = sqlService;
        this.logicNewTranService = logicNewTranService;
        this.redisService = redisService;
        this.remoteLogicService = remoteLogicService;
        this.remoteEntityService = remoteEntityService;
        this.entityService = entityService;
        this.promptService = promptService;
        this.logicMapper = logicMapper;
        this.taskExecutor = taskExecutor;
    }

    /**
     * Scans the current thread's stack for any frame from the org.junit package, so wrapped errors
     * are also logged when running under a test.
     */
    private static boolean isJUnitTest() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 执行逻辑
     *
     * @param logicName      执行逻辑名
     * @param param          执行逻辑参数
     * @param dataSourceName 数据源名称
     * @return 执行逻辑返回
     */
    public Object run(String logicName, JSONObject param, String dataSourceName) {
        // The alias is the name used in logs, for the resource index lookup and for data source
        // configuration.
        LogicMapper.LogicResource<String> resource = logicMapper.getValue(logicName);
        String name = resource.getAlias();
        boolean cache = resource.getCache();
        LOGGER.info("维护信息: " + "开始执行Logic[" + name + "]，" + "useCache: " + cache + "，params: " + param);
        if (cache) {
            // Without a configured cache key, parameters are sorted by key so that {b:1,a:2} and
            // {a:2,b:1} both give "{a=2, b=1}"; orElse builds this map even when a key is
            // configured, so param must be non-null whenever caching is on.
            String paramsStr = Optional.ofNullable(resource.getCacheKey()).orElse(new TreeMap<>(param.toMap()).toString());
            final String cacheKey = CacheKey.getLogicDataCacheKey(logicName, paramsStr);
            Object result = redisService.get(cacheKey);
            // Fast path reads the cache without taking the lock.
            if (result != null) {
                LOGGER.debug("维护信息: " + "Logic[" + name + "]命中缓存");
                return result;
            }
            final AtomicReference<Object> returnResult = new AtomicReference<>();
            String cacheLockKey = CacheKey.getLogicDataCacheLockKey(logicName, paramsStr);
            redisService.lock(cacheLockKey, 60, 300, () -> {
                // Checks again under the lock because another holder may have filled the key while
                // this thread waited, so the script runs once per key.
                Object newResult = redisService.get(cacheKey);
                if (newResult == null) {
                    newResult = action(resource, param, dataSourceName);
                    long time;
                    if (newResult instanceof JSONObject resultObj) {
                        // A JSON object result can set its own lifetime, e.g. {"cacheTime":30} is
                        // stored for 30 seconds; a lifetime of zero or less skips storing.
                        time = resultObj.optLong("cacheTime", resource.getTime());
                    } else {
                        time = resource.getTime();
                    }
                    if (time > 0) {
                        redisService.set(cacheKey, newResult, time);
                        LOGGER.debug("维护信息: " + "Logic[" + name + "]缓存成功，存活时间：" + time + "秒");
                    }
                } else {
                    LOGGER.debug("维护信息: " + "Logic[" + name + "]命中缓存");
                }
                returnResult.set(newResult);
            });
            // Stays null unless the locked callback ran and set it.
            return returnResult.get();
        } else {
            return action(resource, param, dataSourceName);
        }
    }

    /**
     * A null data source lets the resource's own configuration choose one.
     */
    public Object run(String name, JSONObject param) {
        return run(name, param, null);
    }

    public Object run(String name, String paramString) {
        return run(name, buildLogicParams(paramString));
    }

    public CompletableFuture<Object> runAsync(String name, JSONObject param) {
        // exceptionally sees the failure wrapped, so the cause is checked for a ServiceException;
        // the future then completes with null instead of failing.
        return CompletableFuture.supplyAsync(() -> run(name, param), taskExecutor).exceptionally(throwable -> {
            final Throwable cause = throwable.getCause();
            if (cause instanceof ServiceException ex) {
                LOGGER.error("发生服务端异常.\n {}", ex.getDetailMessage());
            } else {
                LOGGER.error("发生其他异常.", throwable);
            }
            return null;
        });
    }

    public CompletableFuture<Object> runAsync(String name, String paramString){
        return runAsync(name, buildLogicParams(paramString));
    }

    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        LOGGER.info("维护信息: " + "开始远程调用" + serviceName + "的Logic[" + logicName + "]，参数：" + params);
        // Timed like local logic but with no cleanup step; the parsed response is cast to
        // JSONObject.
        return (JSONObject) logicMonitor(logicName, () -> {
            R<Object> logicResult = remoteLogicService.run(serviceName, logicName, params, "inner");
            return logicResult.parseResponseJson();
        });
    }

    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        return remoteRun(serviceName, logicName, params.toString());
    }

    // region private
    private Object action(LogicMapper.LogicResource<String> resource, JSONObject param, String dataSourceName) {
        String name = resource.getAlias();
        String path = resource.getPath();
        // A resource with no path cannot be loaded, so the call fails before any variables are
        // built.
        if (Optional.ofNullable(path).isEmpty()) {
            throw new ServiceException("业务逻辑未找到: " + name);
        }
        String source = ResourceIndexer.getString(ResourceType.LOGIC, name, path);

        // Copies the shared plugin map so the entries put below stay local to this call; they
        // replace any plugin with the same name.
        Map<String, Object> params = new HashMap<>(PluginMapper.pluginMap);

        params.put("data", param);
        params.put("log", LOG4J_LOGGER);
        params.put("entity", entityService);
        params.put("remoteEntity", remoteEntityService);
        params.put("sql", sqlService);
        params.put("prompt", promptService);
        params.put("redis", redisService);
        params.put("logic", this);
        // The clearDataSource step runs in the monitor's finally block, so a data source set here
        // never outlives the call, even when the script throws.
        return logicMonitor(name, () -> {
            String dataSource = dataSourceName;
            // An explicit data source wins; otherwise the "dataSource" entry of the logic's
            // configuration is used.
            if (Optional.ofNullable(dataSource).isEmpty()) {
                Map<String, String> res = logicMapper.getRes(name);
                dataSource = res.get("dataSource");
            }
            if (Optional.ofNullable(dataSource).isPresent()) {
                LOGGER.info("维护信息: " + "Logic[" + name + "]使用数据源：" + dataSource);
                // Switches only when it differs from the thread's current data source.
                if (!Objects.equals(dataSource, DynamicDataSource.getDataSource())) {
                    DynamicDataSource.setDataSource(dataSource);
                }
                // Scripts with a data source are handed to LogicNewTranService instead of
                // runExpression.
                return logicNewTranService.runNewTranExpression(source, params);
            } else {
                // Resets to null so a data source left by earlier work on this thread is not
                // reused.
                DynamicDataSource.setDataSource(null);
                return runExpression(source, params);
            }
        }, DynamicDataSource::clearDataSource);
    }

    public Object runExpression(String source, Map<String, Object> params) {
        try {
            // A null script result is turned into an empty string, so callers and the cache never
            // receive null from a local run.
            return Optional.ofNullable(Expression.run(source, params)).orElse("");
        } catch (Exception ex) {
            throw buildServiceException(ex);
        }
    }

    /**
     * Reuses a ServiceException thrown directly or carried as the target of an
     * InvocationTargetException cause; any other error becomes a generic one whose detail holds
     * the formatted stack trace and whose message is 服务器内部错误.
     */
    private ServiceException buildServiceException(Exception ex) {
        ServiceException serviceException = null;
        if (ex instanceof ServiceException e) {
            serviceException = e;
        } else {
            Throwable cause = ex.getCause();
            if (cause instanceof InvocationTargetException targetException && targetException.getTargetException() instanceof ServiceException e) {
                serviceException = e;
            }
        }
        if (Optional.ofNullable(serviceException).isEmpty()) {
            serviceException = new ServiceException();
            String stack = ExceptionLogService.getErrorInfo(ExceptionHelper.stackToString(ex), ExceptionLogService.BusinessType.LOGIC);
            serviceException.setDetailMessage(stack);
            serviceException.setMessage("服务器内部错误");
            if (isJUnitTest()) {
                LOGGER.error("发生服务端异常.\n {}", stack);
            }
        }
        return serviceException;
    }

    /**
     * Examples: "<a/>" gives {"xml":"<a/>"}, "[1,2]" gives {"arr":[1,2]}, and a scalar such as "5"
     * leaves the result null; a null text fails at trim.
     */
    private JSONObject buildLogicParams(String text) {
        JSONObject param = null;
        text = text.trim();
        if (text.startsWith("<") && text.endsWith(">")) {
            param = new JSONObject();
            param.put("xml", text);
        } else {
            Object json = new JSONTokener(text).nextValue();
            if (json instanceof JSONObject jsonObject) {
                param = jsonObject;
                // A missing or JSON-null "data" field, or one that is not an object, keeps the
                // whole object as the parameters.
                if (!param.isNull("data")) {
                    Object dataParam = param.get("data");
                    if (dataParam instanceof JSONObject dataObject) {
                        param = dataObject;
                        // The inner object becomes the parameters and the full original payload is
                        // kept as a string, e.g. {"data":{"id":1}} gives
                        // {"id":1,"standardData":"{\"data\":{\"id\":1}}"}.
                        param.put("standardData", new JSONObject(text).toString());
                    }
                }
            } else if (json instanceof JSONArray jsonArray) {
                param = new JSONObject();
                param.put("arr", jsonArray);
            }
        }
        return param;
    }

    /**
     * Runs the cleanup step before logging the duration, whether the work returns or throws.
     */
    private Object logicMonitor(String name, Process process, Finally finallyFun) {
        long begin = System.currentTimeMillis();
        try {
            return process.apply();
        } finally {
            if (finallyFun != null) {
                finallyFun.apply();
            }
            long end = System.currentTimeMillis();
            long time = end - begin;
            String logMessage = "维护信息: " + "Logic[" + name + "]处理耗时:" + time;
            // Durations of 8000 ms or more log as errors and 4000 ms or more as warnings, so 5000
            // ms logs a warning.
            if (time >= 8000) {
                LOGGER.error(logMessage);
            } else if (time >= 4000) {
                LOGGER.warn(logMessage);
            } else {
                LOGGER.info(logMessage);
            }
        }
    }

    private Object logicMonitor(String name, Process process) {
        return logicMonitor(name, process, null);
    }

    /**
     * Work whose result the monitor returns.
     */
    @FunctionalInterface
    interface Process {
        Object apply();
    }

    /**
     * Cleanup step the monitor runs after the work, even on failure.
     */
    @FunctionalInterface
    interface Finally {
        void apply();
    }
    // endregion
}

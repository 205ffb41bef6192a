/*
 * Wraps reflective method calls in Hystrix commands whose isolation, timeout and thread-pool
 * settings come from configuration. loadConfig builds a default Setter from hystrix.common and one
 * Setter per hystrix.method.<token> line, all grouped under the config's name. execute picks the
 * Setter for a token or falls back to the default, names the command after the method, runs it and
 * returns the fallback's result on failure. execute needs a default Setter, which only loadConfig
 * with hystrix.enable true or setDefaultSetter provides.
 */
package com.github.lorrivex.hystrix;

import com.github.autoconf.api.IConfig;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommand.Setter;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixCommandProperties.ExecutionIsolationStrategy;
import com.netflix.hystrix.HystrixThreadPoolProperties;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HystrixManager implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(HystrixManager.class);

    private Setter defaultSetter = null;
    private Map<String, Setter> setters = Maps.newConcurrentMap();

    private boolean enable;

    public void loadConfig(IConfig config) {
        enable = config.getBool("hystrix.enable", false);

        // Clearing first drops per-method Setters from an earlier load, so removed lines stop
        // applying and a disabled config leaves the map empty.
        close();

        if (enable) {
            defaultSetter = createSetter(config.getName(), config.get("hystrix.common", ""));


            String prefix = "hystrix.method.";
            config.getLines().stream()
                    .filter(line -> line.startsWith(prefix))
                    .forEach(line -> {
                        String entry = line.substring(prefix.length());

                        // Limit 2 splits only at the first '=', keeping the settings intact:
                        // "getUser=timeoutInMilliseconds=2000,threadCoreSize=5" gives ["getUser",
                        // "timeoutInMilliseconds=2000,threadCoreSize=5"].
                        List<String> kv = Splitter.on('=')
                                .trimResults()
                                .omitEmptyStrings()
                                .limit(2)
                                .splitToList(entry);

                        // An entry without settings, like an empty hystrix.common, gets the defaults.
                        setters.put(kv.get(0), createSetter(config.getName(), kv.size() > 1 ? kv.get(1) : ""));
                    });
        }
    }

    @Override
    public void close() {
        setters.clear();
    }

    private Setter createSetter(String groupName, String configContent) {
        // Settings are comma-separated key=value pairs; an entry without '=' or a repeated key
        // makes the splitter throw.
        Map<String, String> map = Splitter.on(',')
                .trimResults()
                .omitEmptyStrings()
                .withKeyValueSeparator('=')
                .split(configContent);

        // Absent or non-numeric values fall back to defaults, so
        // "strategy=SEMAPHORE,timeoutInMilliseconds=2000" yields a 2000 ms timeout, 100 concurrent
        // requests and 10 core threads.
        int timeoutInMilliseconds = NumberUtils.toInt(map.get("timeoutInMilliseconds"), 5000);
        int maxConcurrentRequests = NumberUtils.toInt(map.get("maxConcurrentRequests"), 100);
        ExecutionIsolationStrategy strategy =
                ExecutionIsolationStrategy.valueOf(map.getOrDefault("strategy", "THREAD"));

        HystrixCommandProperties.Setter properties = HystrixCommandProperties.Setter()
                .withExecutionIsolationStrategy(strategy)
                .withExecutionTimeoutInMilliseconds(timeoutInMilliseconds)
                .withExecutionIsolationSemaphoreMaxConcurrentRequests(maxConcurrentRequests);

        int coreSize = NumberUtils.toInt(map.get("threadCoreSize"), 10);
        HystrixThreadPoolProperties.Setter threadProperties = HystrixThreadPoolProperties.Setter()
                .withCoreSize(coreSize);

        return Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupName))
                .andCommandPropertiesDefaults(properties)
                .andThreadPoolPropertiesDefaults(threadProperties);
    }

    public Object execute(String token, Object target, Method method, Object[] args, Callable fallback) {
        // Tokens without a hystrix.method line use the shared default Setter.
        Setter setter = setters.get(token);
        if (setter == null) {
            setter = defaultSetter;
        }

        // The key is the method name alone, so same-named methods called under one Setter share a
        // command key.
        final String cmdKey = method.getName();
        HystrixCommand<Object> hystrixCommand;
        // The setter is shared by all calls under its token: its command key is set and read under its lock.
        synchronized (setter) {
            setter = setter.andCommandKey(HystrixCommandKey.Factory.asKey(cmdKey));

            hystrixCommand = new HystrixCommand<Object>(setter) {
                @Override
                protected Object run() throws Exception {
                    // An exception or timeout here leads Hystrix to call getFallback instead of
                    // returning this result.
                    return method.invoke(target, args);
                }

                @Override
                protected Object getFallback() {
                    try {
                        // A missing fallback and a fallback that throws both yield null rather
                        // than an exception.
                        if (fallback == null) {
                            return null;
                        }
                        return fallback.call();
                    } catch (Exception e) {
                        log.error("callback error", e);
                        return null;
                    }
                }
            };
        }

        // Blocks until run or the fallback produces a value.
        return hystrixCommand.execute();
    }

    public Setter getDefaultSetter() {
        return defaultSetter;
    }

    /**
     * Returns the live map, so changes made through it affect lookups in execute.
     */
    public Map<String, Setter> getSetters() {
        return setters;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setDefaultSetter(Setter defaultSetter) {
        this.defaultSetter = defaultSetter;
    }

    /**
     * loadConfig later clears and refills whichever map is set here.
     */
    public void setSetters(Map<String, Setter> setters) {
        this.setters = setters;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}

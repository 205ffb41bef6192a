/*
 * Loads a config that enables Hystrix with common settings and a separate timeout for the key
 * slow, then runs quick and slow on one target through execute, printing each result. Each call
 * gets a fallback that returns the method's name plus " fallback". The manager is closed after
 * both calls.
 */
package com.github.lorrivex.hystrix;

import com.github.autoconf.api.TextConfig;

// The caller's part: it hands a config to loadConfig, then runs its own methods through execute.
public class Example {
    public String quick() {
        return "quick result";
    }

    public String slow() throws InterruptedException {
        // This sleep of 1000 ms is five times the 200 ms that hystrix.method.slow sets, though it
        // is under the common 2000 ms.
        Thread.sleep(1000);
        return "slow result";
    }

    public static void main(String[] args) throws Exception {
        HystrixManager manager = new HystrixManager();
        manager.loadConfig(new TextConfig("example", "hystrix.enable = true\n"
                + "hystrix.common = timeoutInMilliseconds=2000, threadCoreSize=4\n"
                + "hystrix.method.slow = timeoutInMilliseconds=200"));
        Example target = new Example();
        for (String name : new String[] {"quick", "slow"}) {
            // The name serves both as the token and to look up the reflected Method, so the token
            // slow matches the key hystrix.method.slow.
            System.out.println(manager.execute(name, target, Example.class.getMethod(name), new Object[0],
                    () -> name + " fallback"));
        }
        manager.close();
    }
}

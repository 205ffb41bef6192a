// Stand-in for the config library that the application hands over: only the members that
// HystrixManager calls.
package com.github.autoconf.api;

import java.util.List;

public interface IConfig {
    String getName();

    String get(String key, String defaultValue);

    boolean getBool(String key, boolean defaultValue);

    List<String> getLines();
}

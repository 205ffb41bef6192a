// Stand-in for the config library that the application hands over: a named config read from its
// text, one "key = value" a line.
package com.github.autoconf.api;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextConfig implements IConfig {
    private final String name;
    private final List<String> lines;
    private final Map<String, String> values = new HashMap<>();

    public TextConfig(String name, String text) {
        this.name = name;
        this.lines = Arrays.asList(text.split("\n"));
        for (String line : lines) {
            int separator = line.indexOf('=');
            if (separator > 0) {
                values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String get(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    @Override
    public boolean getBool(String key, boolean defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    @Override
    public List<String> getLines() {
        return lines;
    }
}

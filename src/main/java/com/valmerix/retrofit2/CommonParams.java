package com.valmerix.retrofit2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form parameters of one server call, built with {@link Builder}.
 */
public class CommonParams {
    private final Map<String, String> map;

    private CommonParams(Map<String, String> map) {
        this.map = map;
    }

    /** The parameters as strings, for the API interface's field map. */
    public Map<String, String> getMap() {
        return map;
    }

    /** The request text, as logged with a failure. */
    @Override
    public String toString() {
        return map.toString();
    }

    public static class Builder {
        private final Map<String, String> map = new LinkedHashMap<>();

        /** Adds a parameter; the value is sent as its string form. */
        public Builder add(String key, Object value) {
            map.put(key, String.valueOf(value));
            return this;
        }

        public CommonParams build() {
            return new CommonParams(map);
        }
    }
}

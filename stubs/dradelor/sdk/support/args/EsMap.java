package dradelor.sdk.support.args;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in for the host engine's map argument (stubs/). */
public class EsMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void pushString(String key, String value) {
        values.put(key, value);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

package dradelor.sdk.support.args;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host engine's array argument (stubs/). */
public class EsArray {
    private final List<Object> values = new ArrayList<>();

    public void pushMap(EsMap map) {
        values.add(map);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

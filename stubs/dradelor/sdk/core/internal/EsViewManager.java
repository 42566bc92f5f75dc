package dradelor.sdk.core.internal;

import android.util.Log;

/** Stand-in for the host engine's view manager (stubs/): the engine shows no views here. */
public class EsViewManager {
    private static final EsViewManager INSTANCE = new EsViewManager();

    public static EsViewManager get() {
        return INSTANCE;
    }

    public void finish(String appId) {
        Log.i("EsViewManager", "finish " + appId);
    }
}

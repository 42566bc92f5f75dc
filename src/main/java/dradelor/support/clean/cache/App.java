/*
 * Registers three module classes by name with the shared EsProxy when the application is created,
 * so they are in place before any of them is called.
 */
package dradelor.support.clean.cache;

import android.app.Application;

import dradelor.sdk.support.core.EsProxy;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        registerModuleAndComponents();
    }

    private static void registerModuleAndComponents() {
        EsProxy.get().registerModule(EsCleanCacheModule.class.getName());
        EsProxy.get().registerModule(XyEnvModule.class.getName());
        EsProxy.get().registerModule(XyPermissionModule.class.getName());
    }
}

package dradelor.sdk.support.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host engine's EsProxy (stubs/): keeps the module class names that the plug-in
 * registers, the engine's version and the host's front activity.
 */
public class EsProxy {
    /** System property that sets the engine's version; the engine reports 3.0 without it. */
    public static final String VERSION_PROPERTY = "es.version";

    private static final EsProxy INSTANCE = new EsProxy();

    private final Set<String> modules = new LinkedHashSet<>();
    private Activity topActivity;

    public static EsProxy get() {
        return INSTANCE;
    }

    public void registerModule(String className) {
        modules.add(className);
    }

    /** The registered module class names, for the host to create the modules from. */
    public List<String> getModules() {
        return new ArrayList<>(modules);
    }

    public double getDradeLorVersionCode() {
        return Double.parseDouble(System.getProperty(VERSION_PROPERTY, "3.0"));
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    /** Handed in by the host's part; null when the host shows no activity. */
    public void setTopActivity(Activity activity) {
        topActivity = activity;
    }
}

/*
 * Serves as the harness for all module tests and, through run(), as a command-line entry. module()
 * finds a registered class name by suffix, creates it by reflection and caches it per Host. call()
 * then binds words to the chosen method's parameters, invokes the method and idles Robolectric's
 * main looper so that posted work runs. Results come back in a Promise whose fields are volatile,
 * because a module may settle it from a background thread while the test thread polls. logged()
 * reads ShadowLog so tests can check lines written by stubs such as EsViewManager and L.
 */
package dradelor.support.clean.cache;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dradelor.sdk.support.EsPromise;
import dradelor.sdk.support.args.EsMap;
import dradelor.sdk.support.core.EsProxy;
import dradelor.sdk.support.module.IEsModule;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The engine's part, for the start and the tests: under Robolectric, App is created from the
 * manifest; the modules it registered with EsProxy are created by class name, init'd, and their
 * methods called by name with a promise, as the host engine does.
 * Start: mvn -q test -Dtest=Host -Dcalls='XyEnvModule putEnv envType=tv; XyEnvModule getEnv envType'
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /**
     * Maps a short class name to its created module. It is filled by module() and lives only as
     * long as this Host.
     */
    private final Map<String, Object> modules = new HashMap<>();

    /** What the engine's promise received. */
    public static class Promise implements EsPromise {
        /**
         * resolve and reject write settled last. Since all three fields are volatile, a reader
         * that sees settled as true also sees value and failed.
         */
        volatile boolean settled;
        volatile boolean failed;
        volatile Object value;

        @Override
        public void resolve(Object value) {
            this.value = value;
            settled = true;
        }

        @Override
        public void reject(Object error) {
            value = error;
            failed = true;
            settled = true;
        }

        @Override
        public String toString() {
            // A rejection with "tag is empty" prints as "failed: tag is empty", and a resolved
            // null prints as "null".
            return (failed ? "failed: " : "") + value;
        }
    }

    /** Creates and inits the module registered under this short class name, once. */
    Object module(String shortName) throws Exception {
        // A name that no module registered never enters the map, so this returns null and every
        // later call searches again. call() then throws a NullPointerException on
        // module.getClass().
        if (!modules.containsKey(shortName)) {
            for (String name : EsProxy.get().getModules()) {
                // Matching on "." plus the name keeps EnvModule from matching XyEnvModule. If two
                // registered names end alike, the later one replaces the earlier.
                if (name.endsWith("." + shortName)) {
                    // The module needs an accessible no-argument constructor. init receives the
                    // Application as its Context before any method is called.
                    IEsModule module = (IEsModule) Class.forName(name).getDeclaredConstructor().newInstance();
                    module.init(RuntimeEnvironment.getApplication());
                    modules.put(shortName, module);
                }
            }
        }
        return modules.get(shortName);
    }

    /**
     * Calls the method by name: words fill the String parameters in order, key=value words an
     * EsMap; then runs the main looper until the promise settles, or past 200 ms without one.
     */
    Promise call(String shortName, String method, String... words) throws Exception {
        Object module = module(shortName);
        // Takes the first public method with this name that getMethods yields, inherited ones
        // included. Overloads are not told apart by their parameters.
        for (Method m : module.getClass().getMethods()) {
            if (!m.getName().equals(method)) {
                continue;
            }
            Promise promise = null;
            Object[] args = new Object[m.getParameterCount()];
            int next = 0;
            for (int i = 0; i < args.length; i++) {
                Class<?> type = m.getParameterTypes()[i];
                // Only one promise is tracked. With two EsPromise parameters, only the last one
                // would be awaited.
                if (type == EsPromise.class) {
                    args[i] = promise = new Promise();
                } else if (type == EsMap.class) {
                    EsMap map = new EsMap();
                    // An EsMap takes every remaining word, so String parameters after it get "". A
                    // word without "=" maps its key to "", and the split limit of 2 keeps later
                    // "=" in the value, so a=b=c gives a -> b=c.
                    for (; next < words.length; next++) {
                        String[] pair = words[next].split("=", 2);
                        map.pushString(pair[0], pair.length > 1 ? pair[1] : "");
                    }
                    args[i] = map;
                } else {
                    // Missing words become "" rather than null, and extra words are ignored.
                    args[i] = next < words.length ? words[next++] : "";
                }
            }
            m.invoke(module, args);
            // The tests run on the main thread, so work that the module posts to the main looper
            // only runs when this shadow looper is idled.
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            if (promise == null) {
                // With no promise to wait on, this runs the tasks due within 200 ms of looper time
                // and returns null.
                looper.idleFor(Duration.ofMillis(200));
                return null;
            }
            // Polls every 5 ms for up to 10 s of wall time, idling the looper each round so posts
            // from background work can run. On timeout the promise comes back with settled still
            // false.
            for (long end = System.currentTimeMillis() + 10_000;
                    !promise.settled && System.currentTimeMillis() < end; ) {
                looper.idle();
                Thread.sleep(5);
            }
            return promise;
        }
        // Reached only when no public method has this name.
        throw new NoSuchMethodException(shortName + "." + method);
    }

    /** The rest of each line that this tag logged and that starts with the prefix. */
    static List<String> logged(String tag, String prefix) {
        List<String> rest = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Lines keep their logging order, and only the text after the prefix is returned:
            // "finish X" with the prefix "finish " gives "X".
            if (item.msg.startsWith(prefix)) {
                rest.add(item.msg.substring(prefix.length()));
            }
        }
        return rest;
    }

    /** The start: runs each call of -Dcalls ("Module method words...", separated by ';'). */
    @Test
    public void run() throws Exception {
        // Without the property the split yields one empty string, and the length check skips it.
        // Blank entries between semicolons are skipped the same way.
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            if (words.length < 2) {
                continue;
            }
            // Words after the module and method names become arguments. A word of two double
            // quotes stands for "", since splitting on whitespace can never yield an empty word.
            String[] rest = Arrays.stream(words, 2, words.length)
                    .map(w -> w.equals("\"\"") ? "" : w).toArray(String[]::new);
            Promise promise = call(words[0], words[1], rest);
            // Prints "done" for a method without a promise, otherwise the promise, with the
            // "failed: " prefix on a rejection.
            System.out.println(call.trim() + " -> " + (promise == null ? "done" : promise));
        }
    }
}

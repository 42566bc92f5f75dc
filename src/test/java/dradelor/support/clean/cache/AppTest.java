/*
 * Checks that starting the Robolectric application, which must be an App, registers the three
 * module classes with EsProxy in a fixed order, and that Host can create each one from its short
 * name.
 */
package dradelor.support.clean.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dradelor.sdk.support.core.EsProxy;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startRegistersTheThreeModulesForTheHost() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // The EsProxy stub keeps names in a LinkedHashSet, so getModules returns them in
        // registration order and this comparison also fixes that order.
        assertEquals(Arrays.asList(EsCleanCacheModule.class.getName(), XyEnvModule.class.getName(),
                XyPermissionModule.class.getName()), EsProxy.get().getModules());
        Host host = new Host();
        assertTrue(host.module("EsCleanCacheModule") instanceof EsCleanCacheModule);
        assertTrue(host.module("XyEnvModule") instanceof XyEnvModule);
        assertTrue(host.module("XyPermissionModule") instanceof XyPermissionModule);
    }
}

/*
 * Checks XyPermissionModule's overlay-permission methods against Robolectric's ShadowSettings and
 * shadow package manager: whether the permission is held, whether its settings screen can be
 * opened, and opening it. The settings intent is built per test from
 * ACTION_MANAGE_OVERLAY_PERMISSION and this app's package: URI. It serves both to register a
 * resolver and to compare against the activity that was started.
 */
package dradelor.support.clean.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class XyPermissionModuleTest {
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent overlaySettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + app.getPackageName()));

    @Test
    public void overlayPermissionState() throws Exception {
        // canRequestAlertPermission resolves true with no setup, and hasAlertPermission follows
        // setCanDrawOverlays both ways.
        assertEquals(true, host.call("XyPermissionModule", "canRequestAlertPermission").value);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, host.call("XyPermissionModule", "hasAlertPermission").value);
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, host.call("XyPermissionModule", "hasAlertPermission").value);
    }

    @Test
    public void overlaySettingsScreenOpensAsNewTask() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "OverlaySettings";
        // Registering a ResolveInfo for this exact intent is what makes canOpenAlertSettings
        // resolve true. Without it, as in the next test, it resolves false.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(overlaySettings, info);

        assertEquals(true, host.call("XyPermissionModule", "canOpenAlertSettings").value);
        Host.Promise opened = host.call("XyPermissionModule", "openAlertSettings");
        assertTrue(opened.settled && !opened.failed);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(overlaySettings.getAction(), started.getAction());
        assertEquals(overlaySettings.getData(), started.getData());
        // Starting an activity from a non-Activity context such as the Application requires
        // FLAG_ACTIVITY_NEW_TASK, so the module must set it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void overlaySettingsScreenThatNothingHandles() throws Exception {
        assertEquals(false, host.call("XyPermissionModule", "canOpenAlertSettings").value);
        // checkActivities(true) makes startActivity throw for an intent that nothing resolves.
        // openAlertSettings must turn that into a rejection whose message contains the action.
        shadowOf(app).checkActivities(true);
        Host.Promise opened = host.call("XyPermissionModule", "openAlertSettings");
        assertTrue(opened.failed);
        assertTrue(String.valueOf(opened.value).contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
    }
}

/*
 * Answers questions about the draw-over-other-apps (SYSTEM_ALERT_WINDOW) permission and opens this
 * app's overlay settings page, replying through a PromiseHolder each time. Below API 23 (M) the
 * permission needs no runtime grant, so it is reported as granted, not requestable, and with no
 * settings page. No state is kept; every call queries the platform again.
 */
package dradelor.support.clean.cache;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.sunrain.toolkit.utils.Utils;

import dradelor.sdk.plugin.v2.PromiseHolder;
import dradelor.sdk.support.EsPromise;
import dradelor.sdk.support.module.IEsModule;

import java.util.Arrays;

public class XyPermissionModule implements IEsModule {
    private static final String ALERT_PERMISSION = "android.permission.SYSTEM_ALERT_WINDOW";

    @Override
    public void init(Context context) {
    }

    public void canRequestAlertPermission(EsPromise promise) {
        PromiseHolder holder = PromiseHolder.create(promise);
        // True only when both hold: the device is on M or later, and the manifest requests the
        // permission.
        boolean canRequest = requiresRuntimeAlert() && isDeclaredInManifest();
        holder.singleData(canRequest).sendSuccess();
    }

    public void hasAlertPermission(EsPromise promise) {
        PromiseHolder holder = PromiseHolder.create(promise);
        // Below M this is always true; from M on it follows Settings.canDrawOverlays for this app.
        boolean granted = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(Utils.getApp()));
        holder.singleData(granted).sendSuccess();
    }

    public void canOpenAlertSettings(EsPromise promise) {
        PromiseHolder holder = PromiseHolder.create(promise);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            holder.singleData(false).sendSuccess();
            return;
        }

        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + Utils.getApp().getPackageName()));
        // A null result means no activity on the device handles this action for the package URI,
        // so the page cannot be opened.
        boolean canOpen = intent.resolveActivity(Utils.getApp().getPackageManager()) != null;
        holder.singleData(canOpen).sendSuccess();
    }

    public void openAlertSettings(EsPromise promise) {
        PromiseHolder holder = PromiseHolder.create(promise);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            holder.message("system version below M").sendFailed();
            return;
        }

        try {
            final Context context = Utils.getApp();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK is needed because startActivity is called on the application context rather
            // than on an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            holder.sendSuccess();
        } catch (Exception ex) {
            holder.message(String.valueOf(ex.getMessage())).sendFailed();
        }
    }

    private boolean requiresRuntimeAlert() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private boolean isDeclaredInManifest() {
        try {
            final Context context = Utils.getApp();
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // GET_PERMISSIONS fills requestedPermissions, which is null when the app requests
            // none; a failed package lookup counts as not declared.
            String[] requestedPermissions = packageInfo.requestedPermissions;
            return requestedPermissions != null
                    && Arrays.asList(requestedPermissions).contains(ALERT_PERMISSION);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void destroy() {

    }
}

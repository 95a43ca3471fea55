/*
 * Drives the runtime permission check for TabbarMainActivity over five permissions, all requested
 * together under code 1. permissionSucceedWithPermissionCheck calls permissionSucceed if every
 * permission is already granted. If a rationale is due, it passes the activity a PermissionRequest
 * to continue or cancel; otherwise it asks the system directly. The activity must forward its
 * permission results to onRequestPermissionsResult, which picks permissionSucceed,
 * permissionAskAgain or permissionDenied. Only request code 1 is handled.
 */
package mykj.cytxipc.com.Activity;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class TabbarMainActivityPermissionsDispatcher {
    private static final int REQUEST_PERMISSIONSUCCEED = 1;
    /**
     * All five are checked and requested as one group, so one denial fails the whole set.
     */
    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[]{"android.permission.INTERNET", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_WIFI_STATE", "android.permission.CAMERA"};

    private TabbarMainActivityPermissionsDispatcher() {
    }

    static void permissionSucceedWithPermissionCheck(TabbarMainActivity tabbarMainActivity) {
        if (PermissionUtils.hasSelfPermissions(tabbarMainActivity, PERMISSION_PERMISSIONSUCCEED)) {
            tabbarMainActivity.permissionSucceed();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(tabbarMainActivity, PERMISSION_PERMISSIONSUCCEED)) {
            tabbarMainActivity.permissionShowRationable(new TabbarMainActivityPermissionSucceedPermissionRequest(tabbarMainActivity));
        } else {
            ActivityCompat.requestPermissions(tabbarMainActivity, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }
    }

    /**
     * Must be called from the activity's own result callback. Codes other than 1 are ignored.
     */
    static void onRequestPermissionsResult(TabbarMainActivity tabbarMainActivity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONSUCCEED:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    tabbarMainActivity.permissionSucceed();
                    return;
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(tabbarMainActivity, PERMISSION_PERMISSIONSUCCEED)) {
                    tabbarMainActivity.permissionAskAgain();
                    return;
                } else {
                    tabbarMainActivity.permissionDenied();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Passed to permissionShowRationable. It holds the activity weakly so a pending rationale does
     * not keep a destroyed activity alive.
     */
    private static final class TabbarMainActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        private final WeakReference<TabbarMainActivity> weakTarget;

        private TabbarMainActivityPermissionSucceedPermissionRequest(TabbarMainActivity tabbarMainActivity) {
            this.weakTarget = new WeakReference<>(tabbarMainActivity);
        }

        @Override
        public void proceed() {
            TabbarMainActivity tabbarMainActivity = this.weakTarget.get();
            // If the activity has already been collected, proceed and cancel do nothing.
            if (tabbarMainActivity != null) {
                ActivityCompat.requestPermissions(tabbarMainActivity, TabbarMainActivityPermissionsDispatcher.PERMISSION_PERMISSIONSUCCEED, TabbarMainActivityPermissionsDispatcher.REQUEST_PERMISSIONSUCCEED);
            }
        }

        @Override
        public void cancel() {
            TabbarMainActivity tabbarMainActivity = this.weakTarget.get();
            if (tabbarMainActivity != null) {
                // Declining the rationale is treated like a denial.
                tabbarMainActivity.permissionDenied();
            }
        }
    }
}

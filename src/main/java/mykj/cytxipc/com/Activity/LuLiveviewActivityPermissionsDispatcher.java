/*
 * Runs LuLiveviewActivity's permissionSucceed only once RECORD_AUDIO and WRITE_EXTERNAL_STORAGE
 * are both held. permissionSucceedWithPermissionCheck calls it at once if they already are, passes
 * a request object to permissionShowRationable when Android wants a rationale, and otherwise asks
 * the system. The activity must forward its permission results to onRequestPermissionsResult,
 * which then calls permissionSucceed, permissionAskAgain or permissionDenied.
 */
package mykj.cytxipc.com.Activity;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LuLiveviewActivityPermissionsDispatcher {
    /**
     * Code that ties a system permission result back to this check; results with any other code
     * are ignored.
     */
    private static final int REQUEST_PERMISSIONSUCCEED = 0;

    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[] {"android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private LuLiveviewActivityPermissionsDispatcher() {
    }

    static void permissionSucceedWithPermissionCheck(LuLiveviewActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionSucceed();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                target.permissionShowRationable(new LuLiveviewActivityPermissionSucceedPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
            }
        }
    }

    static void onRequestPermissionsResult(LuLiveviewActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONSUCCEED:
            // True only when every requested permission was granted.
            if (PermissionUtils.verifyPermissions(grantResults)) {
              target.permissionSucceed();
            } else {
                // After a denial, the absence of a rationale means the user chose not to be asked
                // again, so permissionAskAgain is called instead of permissionDenied.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                    target.permissionAskAgain();
                } else {
                    target.permissionDenied();
                }
            }
                break;
            default:
            break;
        }
    }

    /**
     * Passed to permissionShowRationable: proceed asks the system again, and cancel reports a
     * denial. The weak reference lets the activity be collected while the request is pending, and
     * both methods do nothing once the activity is gone.
     */
    private static final class LuLiveviewActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        private final WeakReference<LuLiveviewActivity> weakTarget;

        private LuLiveviewActivityPermissionSucceedPermissionRequest(LuLiveviewActivity target) {
          this.weakTarget = new WeakReference<LuLiveviewActivity>(target);
        }

        @Override
        public void proceed() {
          LuLiveviewActivity target = weakTarget.get();
          if (target == null) return;
          ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }

        @Override
        public void cancel() {
          LuLiveviewActivity target = weakTarget.get();
          if (target == null) return;
          target.permissionDenied();
        }
    }
}

/*
 * Loading a folder in the file picker only happens once the read-external-storage runtime
 * permission is held. When the permission is already held, loadFolderWithCheck loads at once.
 * Otherwise it stores the path in a pending request and asks the fragment to request the
 * permission. The fragment must forward its permission result to onRequestPermissionsResult, which
 * either runs the pending load or reports denial, then clears the pending slot. One static slot
 * holds the pending request, so a second call before the result arrives replaces the first path.
 */
package belrivik.kingfisher.com.library.view;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * PermissionsDispatcher helper class.
 */
final class BaseFilePickerDialogFragmentPermissionsDispatcher {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code fall to the default branch and are ignored.
     */
    private static final int REQUEST_LOADFOLDER = 0;

    private static final String[] PERMISSION_LOADFOLDER = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Static, so it is shared by every fragment instance; it holds the latest request still
     * waiting for a result.
     */
    private static GrantableRequest PENDING_LOADFOLDER;

    private BaseFilePickerDialogFragmentPermissionsDispatcher() {
    }

    static void loadFolderWithCheck(BaseFilePickerDialogFragment target, String path) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_LOADFOLDER)) {
            target.loadFolder(path);
        } else {
            PENDING_LOADFOLDER = new LoadFolderPermissionRequest(target, path);
            target.requestPermissions(PERMISSION_LOADFOLDER, REQUEST_LOADFOLDER);
        }
    }

    static void onRequestPermissionsResult(BaseFilePickerDialogFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOADFOLDER:
                // On grant the stored path is loaded; if no request is pending, a grant does
                // nothing.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_LOADFOLDER != null) {
                        PENDING_LOADFOLDER.grant();
                    }
                } else {
                    target.onPermissionDenied();
                }
                // Cleared after either outcome so a later result cannot replay an old path.
                PENDING_LOADFOLDER = null;
                break;
            default:
                break;
        }
    }

    private static final class LoadFolderPermissionRequest implements GrantableRequest {
        /**
         * Weak so a waiting request does not keep a destroyed fragment alive; each method below
         * returns quietly once the fragment has been collected.
         */
        private final WeakReference<BaseFilePickerDialogFragment> weakTarget;

        private final String path;

        private LoadFolderPermissionRequest(BaseFilePickerDialogFragment target, String path) {
            this.weakTarget = new WeakReference<>(target);
            this.path = path;
        }

        @Override
        public void proceed() {
            BaseFilePickerDialogFragment target = weakTarget.get();
            if (target == null) return;
            // Asks again with the same request code, so the answer comes back through
            // onRequestPermissionsResult.
            target.requestPermissions(PERMISSION_LOADFOLDER, REQUEST_LOADFOLDER);
        }

        @Override
        public void cancel() {
            BaseFilePickerDialogFragment target = weakTarget.get();
            if (target == null) return;
            target.onPermissionDenied();
        }

        @Override
        public void grant() {
            BaseFilePickerDialogFragment target = weakTarget.get();
            if (target == null) return;
            target.loadFolder(path);
        }
    }
}

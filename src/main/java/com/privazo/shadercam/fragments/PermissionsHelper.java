package com.privazo.shadercam.fragments;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Headless fragment that asks for runtime permissions and answers through its activity, which
 * implements {@link PermissionsListener}.
 */
public class PermissionsHelper extends Fragment {

    private static final String TAG = "tag_permissions_helper";
    private static final int REQUEST_PERMISSIONS = 1001;

    private String[] mRequestedPermissions = new String[0];

    public interface PermissionsListener {
        void onPermissionsSatisfied();

        void onPermissionsFailed(String[] failedPermissions);
    }

    /**
     * Adds the helper to the activity at once (or returns the one already there), so that
     * checkPermissions can ask from the first onResume.
     */
    public static PermissionsHelper attach(FragmentActivity activity) {
        PermissionsHelper helper = (PermissionsHelper) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (helper == null) {
            helper = new PermissionsHelper();
            activity.getSupportFragmentManager().beginTransaction().add(helper, TAG).commitNow();
        }
        return helper;
    }

    public static boolean isMorHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public void setRequestedPermissions(String... permissions) {
        mRequestedPermissions = permissions;
    }

    /**
     * True when every requested permission is granted; otherwise asks for them and returns false,
     * and the answer comes later through the activity's PermissionsListener.
     */
    public boolean checkPermissions() {
        for (String permission : mRequestedPermissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(mRequestedPermissions, REQUEST_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An interrupted request answers with empty arrays; the next checkPermissions asks again.
        if (requestCode != REQUEST_PERMISSIONS || grantResults.length == 0) {
            return;
        }
        ArrayList<String> failed = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                failed.add(permissions[i]);
            }
        }
        PermissionsListener listener = (PermissionsListener) getActivity();
        if (failed.isEmpty()) {
            listener.onPermissionsSatisfied();
        } else {
            listener.onPermissionsFailed(failed.toArray(new String[0]));
        }
    }
}

/*
 * Checks and requests runtime permissions for the Activity given at construction. It also tests
 * whether network or GPS location is on and opens the system location settings. Request codes 1
 * and 2 tag the permission request and the settings screen, so the Activity's result callbacks can
 * tell the two apart.
 */
package com.fennefen.ble.basic;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class UtilsPermission {
    private Activity mActivity = null;
    private static String TAG = "pluginPermission";
    public final static String PERMISSON_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    public final static int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    public final static int REQUEST_CODE_LOCATION_SETTING = 2;

    public UtilsPermission(Activity activity) {
        mActivity = activity;
    }

    /**
     * Below API 23 permissions are granted at install time, so the method returns true there
     * without checking.
     */
    public boolean checkPermissionIsGranted(String Permission) {
       /*Android 6.0的权限策略，如果没有获得相关权限就申请获取相关权限*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mActivity, Permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when either the network or the GPS provider is enabled. It uses the context
     * passed in, not mActivity.
     */
    public final boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean networkProvider = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        return networkProvider || gpsProvider;
    }

    public void requestPermission(String Permission) {
       /*Android 6.0的权限策略，如果没有获得相关权限就申请获取相关权限*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mActivity, Permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Permission);
                // The request names PERMISSON_LOCATION, and the answer arrives in the Activity's
                // onRequestPermissionsResult with request code 1.
                ActivityCompat.requestPermissions(mActivity, new String[]{PERMISSON_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);

            }
        }
    }

    /**
     * The result returns to the Activity's onActivityResult with request code 2, where
     * isLocationEnable can be checked again.
     */
    public void setLocationService(Activity activity) {
        Intent locationIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(locationIntent,
                REQUEST_CODE_LOCATION_SETTING);
    }
}

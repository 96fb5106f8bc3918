/*
 * Stand-in for RxPermissions (library not served): on subscription, asks Android (through a view-less
 * PermissionRequestFragment) for those of the permissions not yet granted and emits the answer once;
 * when all are granted already it emits at once without asking.
 */
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class RxPermissions {
    private final Context context;
    private final FragmentManager fragmentManager;

    public RxPermissions(FragmentActivity activity) {
        context = activity;
        fragmentManager = activity.getSupportFragmentManager();
    }

    public RxPermissions(Fragment fragment) {
        context = fragment.requireContext();
        fragmentManager = fragment.getChildFragmentManager();
    }

    /** Emits true when all the permissions are granted, else false. */
    public Observable<Boolean> request(String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) return Observable.just(true);
            return fragment().ask(missing.toArray(new String[0])).toObservable();
        });
    }

    /** Emits one Permission named after all the permissions, granted when all of them are. */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return request(permissions).map(granted -> new Permission(String.join(", ", permissions), granted));
    }

    private PermissionRequestFragment fragment() {
        PermissionRequestFragment fragment =
                (PermissionRequestFragment) fragmentManager.findFragmentByTag(PermissionRequestFragment.TAG);
        if (fragment == null) {
            fragment = new PermissionRequestFragment();
            fragmentManager.beginTransaction().add(fragment, PermissionRequestFragment.TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }
}

/*
 * Stand-in part of RxPermissions (library not served): a view-less fragment that asks Android for
 * permissions and hands each answer, from onRequestPermissionsResult, to the request that asked.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.subjects.SingleSubject;

public class PermissionRequestFragment extends Fragment {
    static final String TAG = "com.tbruyelle.rxpermissions2.PermissionRequestFragment";

    private final Map<Integer, SingleSubject<Boolean>> pending = new HashMap<>();
    private int nextRequestCode = 1;

    /** Emits true when every permission is granted. */
    SingleSubject<Boolean> ask(String[] permissions) {
        SingleSubject<Boolean> answer = SingleSubject.create();
        int requestCode = nextRequestCode;
        nextRequestCode = nextRequestCode % 0xff + 1;
        pending.put(requestCode, answer);
        requestPermissions(permissions, requestCode);
        return answer;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        SingleSubject<Boolean> answer = pending.remove(requestCode);
        if (answer == null) return;
        // An empty answer means the request was interrupted, which counts as refused
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        answer.onSuccess(granted);
    }
}

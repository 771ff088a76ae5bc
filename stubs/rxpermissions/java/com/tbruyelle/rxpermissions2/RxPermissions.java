// Replacement for RxPermissions (com.tbruyelle.rxpermissions2), which the registry does not serve:
// the members that the app calls, written from its calls.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and gives each answer as it comes, through a fragment without a
 * view that the activity holds.
 */
public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** One answer for each permission: at once for those already granted, else after asking. */
    public Observable<Permission> requestEach(String... permissions) {
        List<Permission> granted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(new Permission(permission, true, false));
            } else {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return Observable.fromIterable(granted);
        }
        RequestFragment fragment = requestFragment();
        PublishSubject<Permission> answers = PublishSubject.create();
        fragment.answers = answers;
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        return Observable.fromIterable(granted).concatWith(answers.take(missing.size()));
    }

    private RequestFragment requestFragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return (RequestFragment) fragment;
    }

    /** Receives the answers of the permission dialog. */
    public static class RequestFragment extends Fragment {
        PublishSubject<Permission> answers;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = results[i] == PackageManager.PERMISSION_GRANTED;
                answers.onNext(new Permission(permissions[i], granted,
                        shouldShowRequestPermissionRationale(permissions[i])));
            }
        }
    }
}

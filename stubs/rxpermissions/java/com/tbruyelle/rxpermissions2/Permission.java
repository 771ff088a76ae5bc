// Replacement for RxPermissions (com.tbruyelle.rxpermissions2), which the registry does not serve:
// the members that the app calls, written from its calls.
package com.tbruyelle.rxpermissions2;

/**
 * The answer to one permission request.
 */
public class Permission {
    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}

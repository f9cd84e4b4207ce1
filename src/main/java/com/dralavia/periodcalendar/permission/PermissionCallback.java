/*
 * Receives a permission request's result, or a request to ask again.
 */
package com.dralavia.periodcalendar.permission;

public interface PermissionCallback {
    void onResult(boolean accepted);
    void onRetry();
}

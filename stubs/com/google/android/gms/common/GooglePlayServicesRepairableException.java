// Stand-in for Google Play services (not served, and a host app's service).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int errorCode, String message) {
        super(message);
    }
}

package permission;

/**
 * Told whether a runtime permission was granted.
 */
public interface PermissionCallback {

    void onGranted();

    void onDenied();
}

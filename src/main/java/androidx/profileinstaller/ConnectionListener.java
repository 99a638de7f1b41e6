/*
 * Callbacks the connection's activity must implement: a compressed-asset notice and delivered
 * results.
 */
package androidx.profileinstaller;

import java.io.Serializable;

public interface ConnectionListener {
    void onAssetCompressed();

    void onResult(int code, Serializable data);
}

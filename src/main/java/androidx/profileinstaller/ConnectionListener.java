package androidx.profileinstaller;

import java.io.Serializable;

public interface ConnectionListener {
    void h();

    void d(int code, Serializable data);
}

package androidx.profileinstaller;

import java.io.Serializable;

public interface e_2 {
    void h();

    void d(int code, Serializable data);
}

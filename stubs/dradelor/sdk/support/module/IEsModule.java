package dradelor.sdk.support.module;

import android.content.Context;

/** Stand-in for the host engine's module interface (stubs/). */
public interface IEsModule {
    void init(Context context);

    void destroy();
}

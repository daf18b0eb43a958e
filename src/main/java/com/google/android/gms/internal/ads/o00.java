/*
 * Loads a flag-retriever proxy from a separately loaded module using the stored Context and passes
 * it the given listener object. Load or remote-call failures are logged as warnings and swallowed,
 * never rethrown.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.RemoteException;

public final class o00 {
    private final Context a;

    public final void a(if0 ifVar) {
        // The loaded object is cast to p00 before the call, so the module must supply that type.
        try {
            ((p00) v3.RemoteModuleLoader.load(this.a, "com.google.android.gms.ads.flags.FlagRetrieverSupplierProxy", n00.a)).n3(ifVar);
        } catch (v3.ModuleLoadException e) {
            v3.AdsLogger.warn("Could not load com.google.android.gms.ads.flags.FlagRetrieverSupplierProxy:".concat(String.valueOf(e.getMessage())));
        } catch (RemoteException e2) {
            v3.AdsLogger.warn("Error calling setFlagsAccessedBeforeInitializedListener: ".concat(String.valueOf(e2.getMessage())));
        }
    }

    public o00(Context context2) {
        this.a = context2;
    }
}

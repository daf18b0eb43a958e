/*
 * Runnable that builds a string map describing a finished precache and passes it to ro0.i under
 * the event name onPrecacheEvent.
 */
package com.google.android.gms.internal.ads;

import java.util.HashMap;
import java.util.Map;

final class oo0 implements Runnable {
    final String n;
    final ro0 p;
    final String m;
    final int o;

    oo0(ro0 ro0, String str, String str2, int i) {
        this.m = str;
        this.n = str2;
        this.o = i;
        this.p = ro0;
    }

    @Override
    public final void run() {
        Map hashMap = new HashMap();
        hashMap.put("event", "precacheComplete");
        hashMap.put("src", this.m);
        hashMap.put("cachedSrc", this.n);
        // The byte count is sent as decimal text, since every value in the map is a string.
        hashMap.put("totalBytes", Integer.toString(this.o));
        ro0.i(this.p, "onPrecacheEvent", hashMap);
    }
}

/*
 * Wraps a native handle stored in a. Each public method forwards it, with its arguments, to the
 * MiniAudio in the inherited b. p checks a handle, stores it, and sets c's id from b.z.
 */
package games.rednblack.miniaudio;

import y6.d_2;
import y6.e_2;
import y6.f;

public class b_2 extends d_2 {
    /**
     * Field initialisers run after super(audio) returns, so c gets the b left by the superclass
     * constructor. Its id of -1 is replaced in p.
     */
    private final a_2 c = new a_2(-1L, b) {
        @Override
        public void f() {

        }
    };

    public b_2(long handle, MiniAudio audio) {
        super(audio);
        this.p(handle);
    }

    public void E() {
        this.b.Q(this.a);
    }

    public void W(float volume) {
        this.b.g0(this.a, volume);
    }

    public void b() {
        this.b.i0(this.a);
    }

    @Override
    public void f() {
        this.b.w(this.a);
    }

    public void k(boolean isLooping) {
        this.b.e0(this.a, isLooping);
    }

    public boolean l() {
        return this.b.F(this.a);
    }

    public boolean o() {
        return this.b.O(this.a);
    }

    void p(long handle) {
        if (e_2.a(handle)) {
            // The handle is narrowed to int to serve as the error code.
            throw new f("Error while loading Sound", (int) handle);
        } else {
            this.a = handle;
            this.c.l(this.b.z(handle));
        }
    }

    public void w(float x, float y, float z) {
        this.b.f0(this.a, x, y, z);
    }

    /**
     * Does not call p, so no handle is checked or stored here.
     */
    b_2(MiniAudio audio) {
        super(audio);
    }
}

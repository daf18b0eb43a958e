/*
 * Abstract base pairing a sound id b with its MiniAudio a. l replaces the id after construction.
 */
package games.rednblack.miniaudio;

import com.badlogic.gdx.utils.m_2;

public abstract class a_2 implements m_2 {
    protected long b;
    protected MiniAudio a;

    void l(long soundId) {
        this.b = soundId;
    }

    public a_2(long soundId, MiniAudio audio) {
        this.b = soundId;
        this.a = audio;
    }

}

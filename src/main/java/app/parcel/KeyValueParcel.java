/*
 * Immutable pair of strings that writes itself as one SafeParcel object, with the key as field 1
 * and the value as field 2.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.SafeParcelBase;

public final class KeyValueParcel extends SafeParcelBase {
    /**
     * Android looks up this static CREATOR field to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<KeyValueParcel> CREATOR = new KeyValueParcelCreator();
    private final String keyText;
    private final String valueText;

    public KeyValueParcel(String keyText, String valueText) {
        this.keyText = keyText;
        this.valueText = valueText;
    }


    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The position returned by beginObject is passed to finishObject after both fields are
        // written, which brackets them as a single object.
        int beginPosition = ParcelWriter.beginObject(out);
        ParcelWriter.writeString(out, 1, this.keyText, false);
        ParcelWriter.writeString(out, 2, this.valueText, false);
        ParcelWriter.finishObject(out, beginPosition);
    }
}

/*
 * Immutable label and count pair that travels through a parcel; writeToParcel stores the label as
 * field 1 and the count as field 2, the same ids that LabeledCountCreator reads back.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.SafeParcelBase;

public final class LabeledCountParcel extends SafeParcelBase {
    public static final Parcelable.Creator<LabeledCountParcel> CREATOR = new LabeledCountCreator();
    private final String label;
    private final int count;

    public LabeledCountParcel(String label, int count) {
        this.label = label;
        this.count = count;
    }


    public final int getCount() {
        return this.count;
    }

    public final String getLabel() {
        return this.label;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int beginPosition = ParcelWriter.beginObject(out);
        ParcelWriter.writeString(out, 1, this.label, false);
        // These field ids must stay in step with the switch in LabeledCountCreator; if either side
        // is renumbered, the reader skips the field and falls back to null or 0.
        ParcelWriter.writeInt(out, 2, this.count);
        ParcelWriter.finishObject(out, beginPosition);
    }
}

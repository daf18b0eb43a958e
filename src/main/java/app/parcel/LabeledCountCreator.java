/*
 * Rebuilds a LabeledCountParcel by reading the object header, then walking field headers until the
 * end position it returned. The variable validateObjectHeader holds that end position, and the
 * variable endPosition holds the count read from field 2.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class LabeledCountCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = ParcelReader.validateHeader(parcel);
        // A missing field leaves the label null and the count 0.
        String label = null;
        int endPosition = 0;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(readHeader)) {
                case 1:
                    label = ParcelReader.readString(parcel, readHeader);
                    break;
                case 2:
                    endPosition = ParcelReader.readInt(parcel, readHeader);
                    break;
                default:
                    // Unknown field ids are skipped, so data written with extra fields still
                    // loads.
                    ParcelReader.skipField(parcel, readHeader);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        return new LabeledCountParcel(label, endPosition);
    }


    @Override
    public final Object[] newArray(int i) {
        return new LabeledCountParcel[i];
    }
}

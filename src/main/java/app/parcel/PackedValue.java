/*
 * A Parcelable that writes no fields and reports no special contents. Its CREATOR comes from
 * ParcelCreator with the arguments 11 and 0.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelCreator;

public final class PackedValue implements Parcelable {

    public static final Parcelable.Creator<PackedValue> CREATOR = new ParcelCreator(11, 0);

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
    }
}

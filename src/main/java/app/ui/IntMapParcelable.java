/*
 * Carries a String-to-Integer map plus a position and version number across a Parcel.
 * writeToParcel writes position, then version, then the map packed into a Bundle, and the Parcel
 * constructor reads them back in that same order. CREATOR lets Android rebuild instances and
 * arrays when unparcelling.
 */
package app.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class IntMapParcelable implements Parcelable {

    public Map<String,Integer> counts;
    /**
     * Stays -1 only for objects built with the no-argument constructor until it is set.
     */
    public int version = -1;
    public int position;

    /**
     * The read order must mirror writeToParcel exactly, or the values come back shifted.
     */
    public IntMapParcelable(Parcel in) {
        position = in.readInt();
        version = in.readInt();
        ClassLoader loader = IntMapParcelable.class.getClassLoader();
        Bundle bundle = in.readBundle(loader);
        counts = new HashMap<>();
        for (String k : bundle.keySet()) {
            counts.put(k, bundle.getInt(k));
        }
    }

    public IntMapParcelable() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeInt(version);
        Bundle bundle = new Bundle();
        // counts must be set before writing. A null value in it fails when unboxed for putInt.
        for (String k : counts.keySet()) {
            bundle.putInt(k, counts.get(k));
        }
        dest.writeBundle(bundle);
    }

    public static final Creator<IntMapParcelable> CREATOR = new Creator<IntMapParcelable>() {

        @Override
        public IntMapParcelable createFromParcel(Parcel source) {
            return new IntMapParcelable(source);
        }

        @Override
        public IntMapParcelable[] newArray(int size) {
            return new IntMapParcelable[size];
        }
    };
}

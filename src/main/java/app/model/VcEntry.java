/*
 * Key/value metadata entry that can travel through a Parcel; it carries no session info or raw
 * bytes, and equality, hashing and text form depend only on its two strings.
 */
package app.model;

import app.io.SdkInfo;

import app.metadata.Metadata;

import app.platform.AppHelpers;

import app.session.ActiveSessionInfo;

import android.os.Parcel;
import android.os.Parcelable;

public final class VcEntry implements Metadata.Entry {

    /**
     * Rebuilds entries through the Parcel constructor, which must read fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<VcEntry> CREATOR = new Parcelable.Creator<VcEntry>() {
        @Override // android.os.Parcelable.Creator
        public final VcEntry createFromParcel(Parcel parcel) {
            return new VcEntry(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public final VcEntry[] newArray(int size) {
            return new VcEntry[size];
        }
    };

    public final String key;

    public final String value;

    public VcEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override // app.metadata.Metadata.Entry
    public final ActiveSessionInfo getSessionInfo() {
        return null;
    }

    @Override // app.metadata.Metadata.Entry
    public final byte[] getRawBytes() {
        return null;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass comparison rejects other entry types even if they hold the same key and value.
        if (obj == null || VcEntry.class != obj.getClass()) {
            return false;
        }
        VcEntry vcEntry = (VcEntry) obj;
        return this.key.equals(vcEntry.key) && this.value.equals(vcEntry.value);
    }

    @Override
    public final int hashCode() {
        // Combines a hash of key, derived by AppHelpers.hashTimesFactor with 527 and 31, with
        // value's hash, so equal entries hash alike.
        return this.value.hashCode() + AppHelpers.hashTimesFactor(this.key, 527, 31);
    }

    @Override
    public final String toString() {
        return "VC: " + this.key + "=" + this.value;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // Key first, then value; the reading constructor follows the same order.
        parcel.writeString(this.key);
        parcel.writeString(this.value);
    }

    /**
     * Reads key then value, mirroring writeToParcel.
     */
    public VcEntry(Parcel parcel) {
        String key = parcel.readString();
        int i = SdkInfo.sdkInt;
        this.key = key;
        this.value = parcel.readString();
    }
}

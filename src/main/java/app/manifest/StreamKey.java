/*
 * Value type that names a track by period, group and track index. Equality, hashing and ordering
 * all use those three ints, and the parcel form writes them in field order.
 */
package app.manifest;

import android.os.Parcel;
import android.os.Parcelable;

public final class StreamKey implements Comparable<StreamKey>, Parcelable {

  public final int periodIndex;
  public final int groupIndex;
  public final int trackIndex;

  /**
   * The no-argument key is (-1, -1, -1).
   */
  public StreamKey() {
    periodIndex = -1;
    groupIndex = -1;
    trackIndex = -1;
  }

  @Override
  public String toString() {
    return periodIndex + "." + groupIndex + "." + trackIndex;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    StreamKey other = (StreamKey) o;
    return periodIndex == other.periodIndex && groupIndex == other.groupIndex
        && trackIndex == other.trackIndex;
  }

  @Override
  public int hashCode() {
    // Example: the key (1, 2, 3) hashes to (1 * 31 + 2) * 31 + 3 = 1026, which agrees with equals
    // because both use all three fields.
    int result = (periodIndex * 31 + groupIndex) * 31 + trackIndex;
    return result;
  }

  @Override
  public int compareTo(StreamKey o) {
    // Orders by period first, then group, then track: (0, 1, 5) against (0, 2, 0) gives 0, then 1
    // - 2 = -1, so it sorts first.
    int result = periodIndex - o.periodIndex;
    if (result == 0) {
      result = groupIndex - o.groupIndex;
      if (result == 0) {
        result = trackIndex - o.trackIndex;
      }
    }
    return result;
  }

  // Parcelable implementation.

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the read order in the Parcel constructor, or the fields come back
    // swapped.
    dest.writeInt(periodIndex);
    dest.writeInt(groupIndex);
    dest.writeInt(trackIndex);
  }

  public static final Parcelable.Creator<StreamKey> CREATOR =
      new Parcelable.Creator<StreamKey>() {

        @Override
        public StreamKey createFromParcel(Parcel in) {
          return new StreamKey(in);
        }

        @Override
        public StreamKey[] newArray(int size) {
          return new StreamKey[size];
        }

      };

  public StreamKey(Parcel in) {
    periodIndex = in.readInt();
    groupIndex = in.readInt();
    trackIndex = in.readInt();
  }

}

/*
 * Parcelable that carries a binder so that a result code and a Bundle can be sent back to the side
 * that wrote it. writeToParcel writes a ReceiverStub, creating one first if receiver is null, and
 * that stub routes incoming b calls to onReceiveResult. An instance rebuilt from the parcel holds
 * the binder instead, and send calls b through it.
 */
package app.result;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.result.a_2;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable {
    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
        @Override
        public final ResultReceiver createFromParcel(Parcel parcel) {
            return new ResultReceiver(parcel);
        }

        @Override
        public final ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    public a_2 receiver;

    public ResultReceiver(Parcel parcel) {
        IBinder binder = parcel.readStrongBinder();
        int ignored = a_2.a_3.a;
        a_2 remote;
        if (binder == null) {
            remote = null;
        } else {
            // Use the local implementation when the binder lives in this process.
            IInterface local = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            // A proxy is built only when queryLocalInterface returns no a_2 for the descriptor; a
            // null binder leaves receiver null.
            remote = local instanceof a_2 ? (a_2) local : new a_2.a_3.a_4(binder);
        }
        this.receiver = remote;
    }

    /**
     * Does nothing when receiver is null, and a RemoteException from the call is dropped, so the
     * caller gets no sign of failure.
     */
    public final void send(int resultCode, Bundle resultData) {
        a_2 current = this.receiver;
        if (current != null) {
            try {
                current.b(resultCode, resultData);
            } catch (RemoteException unused) {
            }
        }
    }

    public void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Locking keeps two concurrent writes from each creating their own stub.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new ReceiverStub();
            }
            parcel.writeStrongBinder(this.receiver.asBinder());
        }
    }

    public final class ReceiverStub extends a_2.a_3 {
        @Override
        public final void b(int resultCode, Bundle resultData) {
            ResultReceiver.this.onReceiveResult(resultCode, resultData);
        }
    }
}

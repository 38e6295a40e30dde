/*
 * Abstract adapter base exposing a shared DataSetObservable for observers and leaving isEmpty and
 * getCount to subclasses.
 */
package app.adapter;

import android.database.DataSetObservable;

public abstract class BaseAdapter2 {
    public final DataSetObservable observable = new DataSetObservable();

    public abstract boolean isEmpty();

    public abstract int getCount();

    public final void await() {
        // Only acquires and releases the lock.
        synchronized (this) {
        }
    }
}

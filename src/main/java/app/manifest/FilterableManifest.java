/*
 * Lets a manifest produce a T limited to the given stream keys.
 */
package app.manifest;

import java.util.List;

public interface FilterableManifest<T> {
    T filter(List<StreamKey> streamKeys);
}

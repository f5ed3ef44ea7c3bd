// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy (the in-process Realm replacement): a managed
// object is an instance of its class's proxy, which holds its state.
package io.realm.internal;

import io.realm.ProxyState;
import io.realm.RealmModel;

public interface RealmObjectProxy extends RealmModel {
    ProxyState realmGet$proxyState();

    /**
     * Realm's CacheData also records the depth at which the copy was made; this one holds only the
     * object.
     */
    final class CacheData<E extends RealmModel> {
        public final E object;

        public CacheData(E object) {
            this.object = object;
        }
    }
}

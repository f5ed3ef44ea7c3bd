// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy (the in-process Realm replacement): a managed
// object is an instance of its class's proxy, which holds its state.
package io.realm.internal;

import io.realm.ProxyState;
import io.realm.RealmModel;

public interface RealmObjectProxy extends RealmModel {
    ProxyState realmGet$proxyState();

    final class CacheData<E extends RealmModel> {
        public final int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}

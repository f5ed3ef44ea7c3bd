// Stand-in for Realm Java's io.realm.RealmObject (the in-process Realm replacement). A managed object is an
// instance of its class's proxy (io.realm.<package>_<Class>RealmProxy) made by the module's mediator.
package io.realm;

import io.realm.internal.RealmObjectProxy;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {
    private ProxyState state() {
        if (!isManaged()) throw new IllegalArgumentException("This object is not managed by Realm.");
        return ((RealmObjectProxy) this).realmGet$proxyState();
    }

    public final boolean isManaged() {
        return this instanceof RealmObjectProxy;
    }

    public final boolean isValid() {
        return !isManaged() || !state().deleted;
    }

    public final void deleteFromRealm() {
        state().cache.delete(Collections.singletonList(this));
    }

    public Realm getRealm() {
        return isManaged() ? state().cache.realm() : null;
    }

    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        state().cache.addListener(this, listener);
    }

    public final void removeChangeListener(RealmObjectChangeListener listener) {
        state().cache.removeListener(this, listener);
    }
}

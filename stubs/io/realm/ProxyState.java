// Stand-in for Realm Java's io.realm.ProxyState (the in-process Realm replacement): which configuration's
// data a managed object belongs to, taken from BaseRealm.objectContext when the mediator makes the proxy,
// and whether it has been deleted.
package io.realm;

public final class ProxyState {
    final RealmCache cache = BaseRealm.objectContext.get().realm.cache;
    boolean deleted;
}

// Stand-in for Realm Java's io.realm.OrderedRealmCollectionChangeListener (the in-process Realm replacement).
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}

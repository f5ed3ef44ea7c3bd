// Stand-in for Realm Java's io.realm.RealmList (the in-process Realm replacement). A list field of a
// managed object is managed: changing it needs a write transaction, and an object added to it is first
// copied into the Realm, as Realm does.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmList<E> extends OrderedRealmCollectionImpl<E> {
    final List<E> items = new ArrayList<>();
    RealmCache cache;
    RealmModel owner;

    public RealmList() {
    }

    @Override
    List<E> rows() {
        return items;
    }

    @Override
    RealmCache cache() {
        return cache;
    }

    @Override
    public void add(int location, E element) {
        items.add(location, managed(element));
        changed();
    }

    @Override
    public E set(int location, E element) {
        E old = items.set(location, managed(element));
        changed();
        return old;
    }

    @Override
    public E remove(int location) {
        if (cache != null) cache.checkInTransaction();
        E old = items.remove(location);
        changed();
        return old;
    }

    @SuppressWarnings("unchecked")
    private E managed(E element) {
        if (cache == null) return element;
        cache.checkInTransaction();
        // A null element is stored here; Realm rejects null in a managed list of objects.
        return element instanceof RealmModel ? (E) cache.realm().copyToRealm((RealmModel) element) : element;
    }

    private void changed() {
        if (cache != null) cache.version++;
    }

    @Override
    public boolean isValid() {
        return owner == null || ((RealmObject) owner).isValid();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        cache.addListener(this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        cache.removeListener(this, listener);
    }
}

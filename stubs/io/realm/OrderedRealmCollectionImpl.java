// Stand-in for Realm Java's io.realm.OrderedRealmCollectionImpl (the in-process Realm replacement): what
// RealmList and RealmResults share.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class OrderedRealmCollectionImpl<E> extends AbstractList<E> {
    abstract List<E> rows();

    abstract RealmCache cache();

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(cache(), null, this, false);
    }

    public RealmResults<E> sort(String fieldName) {
        return where().sort(fieldName).findAll();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().sort(fieldName, sortOrder).findAll();
    }

    public Number max(String fieldName) {
        return extreme(fieldName, 1);
    }

    public Number min(String fieldName) {
        return extreme(fieldName, -1);
    }

    private Number extreme(String fieldName, int sign) {
        Object best = null;
        for (E element : rows()) {
            Object value = RealmCache.get(element, fieldName);
            if (value != null && (best == null || sign * RealmCache.compare(value, best) > 0)) best = value;
        }
        return (Number) best;
    }

    public boolean deleteAllFromRealm() {
        return delete(new ArrayList<>(rows()));
    }

    public boolean deleteLastFromRealm() {
        return !isEmpty() && delete(Collections.singletonList(get(size() - 1)));
    }

    @SuppressWarnings("unchecked")
    private boolean delete(List<?> objects) {
        if (objects.isEmpty()) return false;
        cache().delete((List<? extends RealmModel>) objects);
        return true;
    }

    public boolean isManaged() {
        return cache() != null;
    }

    public boolean isValid() {
        // Always true here, while Realm's collections report false once their Realm is closed.
        return true;
    }
}

// Stand-in for Realm Java's io.realm.RealmResults (the in-process Realm replacement): live results of a
// query, run again whenever the Realm's data has changed since they were last read.
package io.realm;

import java.util.List;

public class RealmResults<E> extends OrderedRealmCollectionImpl<E> {
    private final RealmQuery<E> query;
    private List<E> rows;
    private long version;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    List<E> rows() {
        if (rows == null || query.cache == null || version != query.cache.version) {
            rows = query.evaluate();
            if (query.cache != null) version = query.cache.version;
        }
        return rows;
    }

    @Override
    RealmCache cache() {
        return query.cache;
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        query.cache.addListener(this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        query.cache.removeListener(this, listener);
    }
}

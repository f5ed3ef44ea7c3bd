// Stand-in for Realm Java's io.realm.BaseRealm (the in-process Realm replacement): what Realm and
// DynamicRealm share. Writes take the configuration's write lock, as Realm's write transactions do.
// cancelTransaction does not roll back changes already made (objects are plain Java objects here).
package io.realm;

import android.content.Context;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;

import java.io.Closeable;
import java.util.List;

public abstract class BaseRealm implements Closeable {
    static Context applicationContext;
    public static final ThreadLocal<RealmObjectContext> objectContext = ThreadLocal.withInitial(RealmObjectContext::new);

    final RealmCache cache;
    int refCount = 1;
    private boolean closed;

    BaseRealm(RealmCache cache) {
        this.cache = cache;
    }

    public void beginTransaction() {
        checkIfValid();
        if (isInTransaction()) throw new IllegalStateException("The Realm is already in a write transaction.");
        cache.writeLock.lock();
    }

    public void commitTransaction() {
        cache.checkInTransaction();
        cache.committed();
        cache.writeLock.unlock();
    }

    public void cancelTransaction() {
        cache.checkInTransaction();
        cache.version++;
        cache.writeLock.unlock();
    }

    public boolean isInTransaction() {
        return cache.writeLock.isHeldByCurrentThread();
    }

    public RealmSchema getSchema() {
        checkIfValid();
        return cache.schema;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // No thread check here, while Realm throws when an instance is closed on another thread.
        if (closed || --refCount > 0) return;
        if (isInTransaction()) cancelTransaction();
        closed = true;
        if (cache.threadRealm.get() == this) cache.threadRealm.remove();
    }

    void checkIfValid() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    public static final class RealmObjectContext {
        BaseRealm realm;

        /**
         * Keeps only the realm and drops the other arguments, which Realm's own context stores.
         */
        public void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
            this.realm = realm;
        }

        public void clear() {
            realm = null;
        }
    }
}

// Stand-in for Realm Java's io.realm.Realm (the in-process Realm replacement). Each configuration's
// objects live in this process (RealmCache); a thread gets one instance per configuration, counted
// open/close as Realm does. executeTransactionAsync runs the transaction at once on the calling thread.
package io.realm;

import android.content.Context;

import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm extends BaseRealm {
    private static RealmConfiguration defaultConfiguration;

    Realm(RealmCache cache) {
        super(cache);
    }

    public static synchronized void init(Context context) {
        // Unlike Realm.init, this sets no default configuration, so getDefaultInstance throws
        // until setDefaultConfiguration is called.
        if (applicationContext == null) applicationContext = context.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        RealmCache cache = RealmCache.get(configuration);
        Realm realm = cache.threadRealm.get();
        if (realm == null || realm.isClosed()) cache.threadRealm.set(realm = new Realm(cache));
        else realm.refCount++;
        return realm;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(cache, clazz, null, false);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransaction(transaction);
    }

    /** Objects are shared within the process, so an instance is always at the latest version. */
    public void refresh() {
        checkIfValid();
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        cache.checkInTransaction();
        return cache.config.mediator.copyOrUpdate(this, object, false, new HashMap<>(), Collections.emptySet());
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copyToRealm(object));
        return copies;
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        // Unmanaged or deleted objects are not rejected here, while Realm throws
        // IllegalArgumentException for them.
        return cache.config.mediator.createDetachedCopy(realmObject, Integer.MAX_VALUE, new HashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> copied = new HashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) copies.add(cache.config.mediator.createDetachedCopy(object, Integer.MAX_VALUE, copied));
        return copies;
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        cache.checkInTransaction();
        String primaryKey = getSchema().getColumnInfo(clazz).primaryKey;
        if (primaryKey == null) throw new IllegalStateException(clazz.getSimpleName() + " has no primary key.");
        cache.checkUnique(clazz, primaryKey, primaryKeyValue);
        E object = cache.newObject(this, clazz);
        RealmCache.set(object, primaryKey, primaryKeyValue);
        return object;
    }

    public void deleteAll() {
        cache.checkInTransaction();
        cache.deleteAll();
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}

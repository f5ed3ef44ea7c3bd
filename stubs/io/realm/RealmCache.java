// Stand-in (part of the in-process Realm replacement; Realm Java's RealmCache keeps a configuration's
// instances): one configuration's data, kept in this process for its whole life. Per model class, the
// managed objects themselves (proxies made by the module's mediator); the write lock; the instance of each
// thread; the change listeners, which are posted to the looper of the thread that added them after each
// commit and called when what they watch has changed.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class RealmCache {
    private static final Map<String, RealmCache> caches = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    final RealmConfiguration config;
    final RealmSchema schema;
    final ReentrantLock writeLock = new ReentrantLock();
    final ThreadLocal<Realm> threadRealm = new ThreadLocal<>();
    volatile long version;
    private long schemaVersion;
    private final Map<Class<?>, List<RealmModel>> tables = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private RealmCache(RealmConfiguration config) {
        this.config = config;
        this.schemaVersion = config.schemaVersion;
        this.schema = new RealmSchema(this);
    }

    static synchronized RealmCache get(RealmConfiguration config) {
        // Keyed by name only, so a later configuration with the same name shares this data and
        // only a higher schema version from it takes effect, while Realm refuses a differing
        // configuration for a file that is still open.
        RealmCache cache = caches.get(config.name);
        if (cache == null) caches.put(config.name, cache = new RealmCache(config));
        else if (config.schemaVersion > cache.schemaVersion) cache.migrate(config);
        return cache;
    }

    private void migrate(RealmConfiguration newConfig) {
        if (newConfig.migration != null) {
            DynamicRealm realm = new DynamicRealm(this);
            realm.beginTransaction();
            newConfig.migration.migrate(realm, schemaVersion, newConfig.schemaVersion);
            realm.commitTransaction();
            realm.close();
        }
        schemaVersion = newConfig.schemaVersion;
    }

    Realm realm() {
        Realm realm = threadRealm.get();
        if (realm == null) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        return realm;
    }

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    Class<? extends RealmModel> classOf(String className) {
        for (Class<? extends RealmModel> clazz : config.mediator.getModelClasses()) {
            if (config.mediator.getSimpleClassNameImpl(clazz).equals(className)) return clazz;
        }
        return null;
    }

    List<RealmModel> table(Class<?> clazz) {
        if (!config.mediator.getModelClasses().contains(clazz)) {
            throw new IllegalArgumentException(clazz + " is not part of the schema for this Realm.");
        }
        return tables.computeIfAbsent(clazz, c -> new CopyOnWriteArrayList<>());
    }

    <E extends RealmModel> E newObject(BaseRealm realm, Class<E> clazz) {
        E object = config.mediator.newInstance(clazz, realm, null, schema.getColumnInfo(clazz), false, Collections.emptyList());
        table(clazz).add(object);
        version++;
        return object;
    }

    void checkUnique(Class<?> clazz, String primaryKey, Object value) {
        for (RealmModel object : table(clazz)) {
            // A null key is skipped, so any number of objects may share it, while Realm allows
            // one; a clash throws IllegalArgumentException, where Realm throws
            // RealmPrimaryKeyConstraintException.
            if (value != null && value.equals(get(object, primaryKey))) {
                throw new IllegalArgumentException("Primary key value already exists: " + value);
            }
        }
    }

    /** copyToRealm of one object, from its proxy: the object and what it links to, copied into proxies. */
    @SuppressWarnings("unchecked")
    <E extends RealmModel> E copyIn(Realm realm, E object, ColumnInfo columnInfo, Map<RealmModel, RealmObjectProxy> copied) {
        if (object instanceof RealmObjectProxy) return object;
        if (copied.containsKey(object)) return (E) copied.get(object);
        Class<E> clazz = (Class<E>) object.getClass();
        if (columnInfo.primaryKey != null) checkUnique(clazz, columnInfo.primaryKey, get(object, columnInfo.primaryKey));
        E managed = newObject(realm, clazz);
        copied.put(object, (RealmObjectProxy) managed);
        for (Field field : fields(clazz).values()) {
            Object value = read(field, object);
            if (value instanceof RealmModel) {
                value = config.mediator.copyOrUpdate(realm, (RealmModel) value, false, copied, Collections.emptySet());
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.items.add(element instanceof RealmModel
                            ? config.mediator.copyOrUpdate(realm, (RealmModel) element, false, copied, Collections.emptySet()) : element);
                }
                list.cache = this;
                list.owner = managed;
                value = list;
            }
            write(field, managed, value);
        }
        return managed;
    }

    /** copyFromRealm of one object, from its proxy: an unmanaged copy, links copied up to maxDepth. */
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E detach(E object, int depth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> copied) {
        if (object == null || depth > maxDepth) return null;
        if (copied.containsKey(object)) return (E) copied.get(object).object;
        E copy;
        try {
            copy = (E) object.getClass().getSuperclass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        copied.put(object, new RealmObjectProxy.CacheData<>(copy));
        for (Field field : fields(object.getClass()).values()) {
            Object value = read(field, object);
            if (value instanceof RealmModel) {
                value = detach((RealmModel) value, depth + 1, maxDepth, copied);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    if (depth < maxDepth) list.items.add(element instanceof RealmModel ? detach((RealmModel) element, depth + 1, maxDepth, copied) : element);
                }
                value = list;
            }
            write(field, copy, value);
        }
        return copy;
    }

    /** Deleted objects leave their table and every list and link that held them, as in Realm. */
    void delete(Collection<? extends RealmModel> objects) {
        checkInTransaction();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmModel object : objects) {
            ((RealmObjectProxy) object).realmGet$proxyState().deleted = true;
            table(object.getClass().getSuperclass()).remove(object);
            gone.add(object);
        }
        for (List<RealmModel> table : tables.values()) {
            for (RealmModel object : table) {
                for (Field field : fields(object.getClass()).values()) {
                    Object value = read(field, object);
                    if (value instanceof RealmList) ((RealmList<?>) value).items.removeIf(gone::contains);
                    else if (gone.contains(value)) write(field, object, null);
                }
            }
        }
        version++;
    }

    void deleteAll() {
        for (List<RealmModel> table : tables.values()) {
            for (RealmModel object : table) ((RealmObjectProxy) object).realmGet$proxyState().deleted = true;
        }
        tables.clear();
        version++;
    }

    // ---- Fields: the non-static fields of a model class without @Ignore (a proxy's own are transient).

    static Map<String, Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Ignore.class)) continue;
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            }
            return fields;
        });
    }

    /** The value at a field path such as "story.url"; null when a link on the way is null. */
    static Object get(Object object, String path) {
        for (String name : path.split("\\.")) {
            if (object instanceof DynamicRealmObject) object = ((DynamicRealmObject) object).object;
            if (object == null) return null;
            object = read(field(object, name), object);
        }
        return object;
    }

    static void set(Object object, String name, Object value) {
        write(field(object, name), object, value);
    }

    private static Field field(Object object, String name) {
        Field field = fields(object.getClass()).get(name);
        if (field == null) throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + object.getClass().getSimpleName());
        return field;
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return ((Comparable<Object>) a).compareTo(b);
    }

    // ---- Change listeners.

    private static final class Listener {
        final Object owner;
        final Object callback;
        final Realm realm;
        final Handler handler;
        Object snapshot;

        Listener(Object owner, Object callback, Realm realm, Handler handler) {
            this.owner = owner;
            this.callback = callback;
            this.realm = realm;
            this.handler = handler;
            this.snapshot = snapshot(owner);
        }
    }

    void addListener(Object owner, Object callback) {
        Looper looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        listeners.add(new Listener(owner, callback, threadRealm.get(), new Handler(looper)));
    }

    void removeListener(Object owner, Object callback) {
        listeners.removeIf(l -> l.owner == owner && l.callback == callback);
    }

    void committed() {
        version++;
        for (Listener listener : listeners) listener.handler.post(() -> deliver(listener));
    }

    @SuppressWarnings("unchecked")
    private void deliver(Listener listener) {
        if (!listeners.contains(listener) || (listener.realm != null && listener.realm.isClosed())) return;
        Object before = listener.snapshot;
        Object now = listener.snapshot = snapshot(listener.owner);
        if (listener.owner instanceof RealmModel) {
            // A deleted object's listener is not called here, while Realm calls it once with a
            // change set whose isDeleted() is true.
            if (!((RealmObject) listener.owner).isValid()) return;
            List<String> names = new ArrayList<>(fields(listener.owner.getClass()).keySet());
            List<String> changed = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                if (!Objects.equals(((Object[]) before)[i + 1], ((Object[]) now)[i + 1])) changed.add(names.get(i));
            }
            if (!changed.isEmpty()) ((RealmObjectChangeListener<RealmModel>) listener.callback).onChange((RealmModel) listener.owner, changed::contains);
        } else {
            OrderedCollectionChangeSet changes = diff((List<Object[]>) before, (List<Object[]>) now);
            if (changes != null) ((OrderedRealmCollectionChangeListener<Object>) listener.callback).onChange(listener.owner, changes);
        }
    }

    /** An object: itself then its field values. A collection: that of each element (none once invalid). */
    private static Object snapshot(Object owner) {
        if (owner instanceof RealmModel) return row(owner);
        List<Object[]> rows = new ArrayList<>();
        if (((OrderedRealmCollectionImpl<?>) owner).isValid()) for (Object element : (List<?>) owner) rows.add(row(element));
        return rows;
    }

    private static Object[] row(Object object) {
        Collection<Field> fields = fields(object.getClass()).values();
        Object[] row = new Object[fields.size() + 1];
        row[0] = object;
        int i = 1;
        for (Field field : fields) {
            Object value = read(field, object);
            row[i++] = value instanceof RealmList ? new ArrayList<>((RealmList<?>) value) : value;
        }
        return row;
    }

    /** Elements gone, new and changed; when the kept elements changed order, all are reported as replaced. */
    static OrderedCollectionChangeSet diff(List<Object[]> before, List<Object[]> now) {
        Map<Object, Integer> was = new IdentityHashMap<>();
        Map<Object, Integer> is = new IdentityHashMap<>();
        for (int i = 0; i < before.size(); i++) was.put(before.get(i)[0], i);
        for (int i = 0; i < now.size(); i++) is.put(now.get(i)[0], i);
        List<Integer> deletions = new ArrayList<>(), insertions = new ArrayList<>(), changes = new ArrayList<>();
        List<Object> keptBefore = new ArrayList<>(), keptNow = new ArrayList<>();
        for (int i = 0; i < before.size(); i++) {
            if (is.containsKey(before.get(i)[0])) keptBefore.add(before.get(i)[0]);
            else deletions.add(i);
        }
        for (int i = 0; i < now.size(); i++) {
            Integer old = was.get(now.get(i)[0]);
            if (old == null) insertions.add(i);
            else {
                keptNow.add(now.get(i)[0]);
                if (!Arrays.equals(before.get(old), now.get(i))) changes.add(i);
            }
        }
        if (!keptBefore.equals(keptNow)) {
            deletions.clear();
            insertions.clear();
            changes.clear();
            for (int i = 0; i < before.size(); i++) deletions.add(i);
            for (int i = 0; i < now.size(); i++) insertions.add(i);
        }
        if (deletions.isEmpty() && insertions.isEmpty() && changes.isEmpty()) return null;
        return new ChangeSet(deletions, insertions, changes);
    }

    private static final class ChangeSet implements OrderedCollectionChangeSet {
        private final List<Integer> deletions, insertions, changes;

        ChangeSet(List<Integer> deletions, List<Integer> insertions, List<Integer> changes) {
            this.deletions = deletions;
            this.insertions = insertions;
            this.changes = changes;
        }

        @Override
        public State getState() {
            // Always UPDATE: nothing is delivered when a listener is added, while Realm first
            // calls it with State.INITIAL.
            return State.UPDATE;
        }

        @Override
        public int[] getInsertions() {
            return insertions.stream().mapToInt(Integer::intValue).toArray();
        }

        @Override
        public Range[] getDeletionRanges() {
            return ranges(deletions);
        }

        @Override
        public Range[] getInsertionRanges() {
            return ranges(insertions);
        }

        @Override
        public Range[] getChangeRanges() {
            return ranges(changes);
        }

        private static Range[] ranges(List<Integer> indexes) {
            List<Range> ranges = new ArrayList<>();
            for (int i = 0; i < indexes.size(); ) {
                int start = i;
                while (i + 1 < indexes.size() && indexes.get(i + 1) == indexes.get(i) + 1) i++;
                ranges.add(new Range(indexes.get(start), i - start + 1));
                i++;
            }
            return ranges.toArray(new Range[0]);
        }
    }
}

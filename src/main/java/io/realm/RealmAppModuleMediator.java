/*
 * Connects four model classes to their generated proxy classes so Realm can build schemas, create
 * managed objects, and copy objects in and out of a Realm. Most methods compare the given class
 * with each model class in turn and hand off to a static method of the matching proxy; any other
 * class ends in the exception from getMissingProxyClassException. The only shared state is the
 * immutable MODEL_CLASSES set. newInstance fills the thread-local object context before it builds
 * a proxy and clears it afterwards, so the proxy is always constructed while that context holds
 * the call's realm, row and column info.
 */
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Module mediator which exposes the RealmModel classes of this module.
 * It also holds various meta data about the model classes.
 */
@RealmModule
class RealmAppModuleMediator extends io.realm.internal.RealmProxyMediator {

    /**
     * Built once in the static block and shared by every caller of getModelClasses; it holds the
     * same four classes that the dispatch methods below test for.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // An initial capacity of 4 matches the four classes added right after.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(4);
        modelClasses.add(com.android.apps.model.RecommendedStory.class);
        modelClasses.add(com.android.apps.model.Story.class);
        modelClasses.add(com.android.apps.model.Chapter.class);
        modelClasses.add(com.android.apps.model.RealmListStory.class);
        // Unmodifiable so the shared set returned by getModelClasses() cannot be changed by callers.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);

    }

    /**
     * Builds and returns a new HashMap on each call, keyed by the same four classes as
     * MODEL_CLASSES, with each value taken from the proxy's getExpectedObjectSchemaInfo.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(4);
        infoMap.put(com.android.apps.model.RecommendedStory.class, com_android_apps_model_RecommendedStoryRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.android.apps.model.Story.class, com_android_apps_model_StoryRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.android.apps.model.Chapter.class, com_android_apps_model_ChapterRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.android.apps.model.RealmListStory.class, com_android_apps_model_RealmListStoryRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    /**
     * checkClass runs before any comparison; for example, Story.class returns "Story", while a
     * class not among the four reaches the throw at the end.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        io.realm.internal.RealmProxyMediator.checkClass(clazz);

        if (clazz.equals(com.android.apps.model.RecommendedStory.class)) {
            return "RecommendedStory";
        }
        if (clazz.equals(com.android.apps.model.Story.class)) {
            return "Story";
        }
        if (clazz.equals(com.android.apps.model.Chapter.class)) {
            return "Chapter";
        }
        if (clazz.equals(com.android.apps.model.RealmListStory.class)) {
            return "RealmListStory";
        }
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }

    /**
     * The caller's OsSchemaInfo is passed unchanged to the matching proxy's createColumnInfo, so
     * the result is built from that schema and not from any state held here.
     */
    @Override
    public io.realm.internal.ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz , OsSchemaInfo osSchemaInfo)  {
        io.realm.internal.RealmProxyMediator.checkClass(clazz);

        if (clazz.equals(com.android.apps.model.RecommendedStory.class)) {

            return com_android_apps_model_RecommendedStoryRealmProxy.createColumnInfo(osSchemaInfo);
        }
        if (clazz.equals(com.android.apps.model.Story.class)) {

            return com_android_apps_model_StoryRealmProxy.createColumnInfo(osSchemaInfo);
        }
        if (clazz.equals(com.android.apps.model.Chapter.class)) {

            return com_android_apps_model_ChapterRealmProxy.createColumnInfo(osSchemaInfo);
        }
        if (clazz.equals(com.android.apps.model.RealmListStory.class)) {

            return com_android_apps_model_RealmListStoryRealmProxy.createColumnInfo(osSchemaInfo);
        }
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }

    /**
     * Returns the same unmodifiable instance on every call, so a caller that tries to add or
     * remove a class gets an UnsupportedOperationException.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, io.realm.internal.Row row, io.realm.internal.ColumnInfo columnInfo, boolean acceptDefaultValue , List<String> excludeFields) {
        // The context comes from a thread-local, so concurrent calls on different threads each
        // fill their own context.
        BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // The context is filled before checkClass and before the proxy constructor runs, so
            // the proxy created in a branch is built while these values are set; baseRealm is cast
            // to BaseRealm here, so any other type fails with a ClassCastException first.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            io.realm.internal.RealmProxyMediator.checkClass(clazz);

            if (clazz.equals(com.android.apps.model.RecommendedStory.class)) {

                return clazz.cast(new com_android_apps_model_RecommendedStoryRealmProxy());
            }
            if (clazz.equals(com.android.apps.model.Story.class)) {

                return clazz.cast(new com_android_apps_model_StoryRealmProxy());
            }
            if (clazz.equals(com.android.apps.model.Chapter.class)) {

                return clazz.cast(new com_android_apps_model_ChapterRealmProxy());
            }
            if (clazz.equals(com.android.apps.model.RealmListStory.class)) {

                return clazz.cast(new com_android_apps_model_RealmListStoryRealmProxy());
            }
            throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
        } finally {
            // Runs whether a proxy is returned or an exception is thrown, so this call's realm,
            // row and column info do not remain set for the next object created on this thread.
            objectContext.clear();
        }
    }

    /**
     * Always returns true, whatever the state of the Realm.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }

    /**
     * Unlike the methods above, this one does not call checkClass; an object of any class outside
     * the four falls through to the throw at the end.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, io.realm.internal.RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof io.realm.internal.RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(com.android.apps.model.RecommendedStory.class)) {
            // Each branch casts the fetched column info to the matching proxy's type, so the class
            // passed to getColumnInfo must match the branch.
            return clazz.cast(com_android_apps_model_RecommendedStoryRealmProxy.copyOrUpdate(realm, (com_android_apps_model_RecommendedStoryRealmProxy.RecommendedStoryColumnInfo) realm.getSchema().getColumnInfo(com.android.apps.model.RecommendedStory.class), (com.android.apps.model.RecommendedStory) obj, update, cache, flags));
        }
        if (clazz.equals(com.android.apps.model.Story.class)) {
            return clazz.cast(com_android_apps_model_StoryRealmProxy.copyOrUpdate(realm, (com_android_apps_model_StoryRealmProxy.StoryColumnInfo) realm.getSchema().getColumnInfo(com.android.apps.model.Story.class), (com.android.apps.model.Story) obj, update, cache, flags));
        }
        if (clazz.equals(com.android.apps.model.Chapter.class)) {
            return clazz.cast(com_android_apps_model_ChapterRealmProxy.copyOrUpdate(realm, (com_android_apps_model_ChapterRealmProxy.ChapterColumnInfo) realm.getSchema().getColumnInfo(com.android.apps.model.Chapter.class), (com.android.apps.model.Chapter) obj, update, cache, flags));
        }
        if (clazz.equals(com.android.apps.model.RealmListStory.class)) {
            return clazz.cast(com_android_apps_model_RealmListStoryRealmProxy.copyOrUpdate(realm, (com_android_apps_model_RealmListStoryRealmProxy.RealmListStoryColumnInfo) realm.getSchema().getColumnInfo(com.android.apps.model.RealmListStory.class), (com.android.apps.model.RealmListStory) obj, update, cache, flags));
        }
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }

    /**
     * The model class is always read from the superclass, so the branches match only proxy
     * instances; an unmanaged Story yields the class Story extends, matches no branch, and ends in
     * the missing-proxy exception.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, io.realm.internal.RealmObjectProxy.CacheData<RealmModel>> cache) {
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(com.android.apps.model.RecommendedStory.class)) {
            // The depth starts at 0 here, and maxDepth together with the shared cache goes to the
            // proxy, which copies nested objects down to that depth and reuses copies already in
            // the cache.
            return clazz.cast(com_android_apps_model_RecommendedStoryRealmProxy.createDetachedCopy((com.android.apps.model.RecommendedStory) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.android.apps.model.Story.class)) {
            return clazz.cast(com_android_apps_model_StoryRealmProxy.createDetachedCopy((com.android.apps.model.Story) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.android.apps.model.Chapter.class)) {
            return clazz.cast(com_android_apps_model_ChapterRealmProxy.createDetachedCopy((com.android.apps.model.Chapter) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.android.apps.model.RealmListStory.class)) {
            return clazz.cast(com_android_apps_model_RealmListStoryRealmProxy.createDetachedCopy((com.android.apps.model.RealmListStory) realmObject, 0, maxDepth, cache));
        }
        // The exception names the derived superclass, not the runtime class of realmObject.
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }
}

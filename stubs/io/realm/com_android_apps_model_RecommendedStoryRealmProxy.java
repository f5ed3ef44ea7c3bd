// Stand-in for the proxy Realm's annotation processor makes for com.android.apps.model.RecommendedStory (part of the in-process Realm
// replacement): a managed RecommendedStory is an instance of it, its values held in RecommendedStory's own fields.
package io.realm;

import com.android.apps.model.RecommendedStory;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

public class com_android_apps_model_RecommendedStoryRealmProxy extends RecommendedStory implements RealmObjectProxy {
    static final class RecommendedStoryColumnInfo extends ColumnInfo {
        RecommendedStoryColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo("RecommendedStory"));
        }
    }

    private final transient ProxyState proxyState = new ProxyState();

    @Override
    public ProxyState realmGet$proxyState() {
        return proxyState;
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return new OsObjectSchemaInfo("RecommendedStory", "id");
    }

    public static RecommendedStoryColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new RecommendedStoryColumnInfo(schemaInfo);
    }

    /**
     * This stub ignores update and flags and hands every call to copyIn, whereas Realm's proxy,
     * when update is true, looks up the stored object with the same primary key and updates it.
     */
    public static RecommendedStory copyOrUpdate(Realm realm, RecommendedStoryColumnInfo columnInfo, RecommendedStory object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return realm.cache.copyIn(realm, object, columnInfo, cache);
    }

    public static RecommendedStory createDetachedCopy(RecommendedStory realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return RealmCache.detach(realmObject, currentDepth, maxDepth, cache);
    }
}

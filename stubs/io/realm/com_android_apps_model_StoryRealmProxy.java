// Stand-in for the proxy Realm's annotation processor makes for com.android.apps.model.Story (part of the in-process Realm
// replacement): a managed Story is an instance of it, its values held in Story's own fields.
package io.realm;

import com.android.apps.model.Story;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

public class com_android_apps_model_StoryRealmProxy extends Story implements RealmObjectProxy {
    static final class StoryColumnInfo extends ColumnInfo {
        StoryColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo("Story"));
        }
    }

    private final transient ProxyState proxyState = new ProxyState();

    @Override
    public ProxyState realmGet$proxyState() {
        return proxyState;
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return new OsObjectSchemaInfo("Story", null);
    }

    public static StoryColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new StoryColumnInfo(schemaInfo);
    }

    public static Story copyOrUpdate(Realm realm, StoryColumnInfo columnInfo, Story object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return realm.cache.copyIn(realm, object, columnInfo, cache);
    }

    public static Story createDetachedCopy(Story realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return RealmCache.detach(realmObject, currentDepth, maxDepth, cache);
    }
}

// Stand-in for Realm Java's io.realm.RealmConfiguration (the in-process Realm replacement). As Realm does,
// the module's classes are found through its generated mediator, io.realm.<Module>Mediator.
package io.realm;

import io.realm.internal.RealmProxyMediator;

import java.lang.reflect.Constructor;

public class RealmConfiguration {
    final String name;
    final long schemaVersion;
    final RealmMigration migration;
    final RealmProxyMediator mediator;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
        // Without a modules() call this throws NullPointerException; Realm uses its default module
        // instead.
        String mediatorName = "io.realm." + builder.module.getClass().getSimpleName() + "Mediator";
        try {
            Constructor<?> constructor = Class.forName(mediatorName).getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            mediator = (RealmProxyMediator) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create the mediator " + mediatorName, e);
        }
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        private Object module;

        public Builder() {
            if (BaseRealm.applicationContext == null) throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }

        public Builder name(String filename) {
            // A null or empty name is kept here; Realm throws IllegalArgumentException.
            name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder modules(Object baseModule) {
            module = baseModule;
            return this;
        }

        /** Objects are kept in memory: there is no file to compact. */
        public Builder compactOnLaunch() {
            return this;
        }

        /** Objects are kept in memory: there is never an older file to delete. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}

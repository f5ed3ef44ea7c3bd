package com.android.apps.realm

import android.content.Context

import com.android.apps.model.RealmListStory
import com.android.apps.realm.migrate.AppMigration

import io.realm.a0
import io.realm.w

object RealmDB {
    /**
     * Must match the highest version handled in AppMigration.migrate; raise both together when the
     * schema changes.
     */
    private var schemaVersion = 5L
    private lateinit var realmDownloadConfig: a0

    private fun initialData() {
        w.u().use { realm ->
            val items = realm.b(RealmListStory::class.java).c()
            // Seeds a single RealmListStory only when none exists, so calling this again never
            // adds a duplicate.
            if (items == null) {
                realm.a { realm.a(RealmListStory()) }
            }
        }
    }

    fun init(context: Context) {
        w.b(context)
        val realmConfig = a0
            .a()
            .a("manga_reader.realm")
            .a(schemaVersion)
            .a(AppMigration())
            .a(RealmAppModule())
            .b()
            .a()
        // The main configuration becomes the default, so w.u() in initialData opens this file.
        w.c(realmConfig)
        initialData()
    }

    fun initRealmDownload(context: Context) {
        w.b(context)
        // Separate file with its own module, so download records never share the main schema or
        // its migration.
        realmDownloadConfig = a0
            .a().a("realm_download.realm")
            .c()
            .b()
            .a(RealmDownloadModule())
            .a()
    }

    fun getRealmDownloadInstance(): w {
        // Throws if initRealmDownload has not run first, because the lateinit config is still
        // unset.
        return w.b(realmDownloadConfig)
    }

    fun resetData(realm: w) {
        realm.a {
            realm.k()
        }
        // Runs after the wipe commits so the empty database gets its RealmListStory back.
        initialData()
    }

}

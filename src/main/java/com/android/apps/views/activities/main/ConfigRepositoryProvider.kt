package com.android.apps.views.activities.main

import com.android.apps.repository.config.ConfigRepository

/**
 * Defers to the shared ConfigRepository instance on every call instead of caching one.
 */
private object ConfigRepositoryProvider : () -> ConfigRepository {
  override fun invoke(): ConfigRepository {
    return ConfigRepository.instance
  }
}

package com.android.apps.views.activities.main

import androidx.lifecycle.ViewModelProvider
import com.android.apps.repository.story.StoryRepository
import com.android.apps.views.StoryViewModel

private object StoryViewModelFactoryProvider : () -> ViewModelProvider.Factory {
  override fun invoke(): ViewModelProvider.Factory {
    // Builds a fresh factory on each call, all backed by the single StoryRepository instance.
    return StoryViewModel.Factory(StoryRepository.instance)
  }
}

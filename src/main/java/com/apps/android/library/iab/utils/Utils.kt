package com.apps.android.library.iab.utils

package com.renratro.android.sync.domain;

parcelable SyncResults;

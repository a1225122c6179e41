package com.google.android.gms.drive.metadata;

import android.os.Bundle;

import com.google.android.gms.common.data.DataHolder;

/** Stand-in for Google Play services' Drive metadata field (obfuscated `zza`, not served here): a named field and its accessors. */
public abstract class zza {

    private final String name;

    protected zza(String name, int id) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    protected abstract Object zzc(DataHolder dataHolder, int row, int window);

    protected abstract void zza(Bundle bundle, Object value);

    protected abstract Object zzj(Bundle bundle);
}

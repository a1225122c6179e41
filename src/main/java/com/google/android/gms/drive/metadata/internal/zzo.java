/*
 * Reads and writes one String value keyed by getName() in a Bundle or a DataHolder cell, with the
 * Object overrides forwarding to the typed methods.
 */
package com.google.android.gms.drive.metadata.internal;

import android.os.Bundle;

import com.google.android.gms.common.data.DataHolder;

public class zzo extends com.google.android.gms.drive.metadata.zza {

    public zzo(String fieldName, int id) {
        super(fieldName, id);
    }

    protected void zza(Bundle dataBundle, String value) {
        dataBundle.putString(getName(), value);
    }

    protected String zzq(Bundle dataBundle) {
        // Returns null when the Bundle has no entry for this name.
        return dataBundle.getString(getName());
    }

    protected String zzi(DataHolder dataHolder, int row, int col) {
        return dataHolder.zzd(getName(), row, col);
    }

    @Override
    protected Object zzc(DataHolder dataHolder, int row, int col) {
        return zzi(dataHolder, row, col);
    }

    @Override
    protected void zza(Bundle dataBundle, Object value) {
        // The value must be a String or null, or the cast throws ClassCastException.
        zza(dataBundle, (String) value);
    }

    @Override
    protected Object zzj(Bundle dataBundle) {
        return zzq(dataBundle);
    }
}

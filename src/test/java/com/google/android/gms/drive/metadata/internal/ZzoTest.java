package com.google.android.gms.drive.metadata.internal;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.android.gms.common.data.DataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZzoTest {

    @Test
    public void stringFieldGoesThroughABundleAndReadsADataHolderCell() {
        zzo title = new zzo("title", 1);
        Bundle bundle = new Bundle();
        title.zza(bundle, (Object) "Notes");

        assertEquals("Notes", bundle.getString("title"));
        assertEquals("Notes", title.zzj(bundle));

        DataHolder table = new DataHolder(new String[] {"id", "title"},
                new String[][] {{"1", "Plan"}, {"2", "Report"}});
        assertEquals("Report", title.zzc(table, 1, 0));
    }
}

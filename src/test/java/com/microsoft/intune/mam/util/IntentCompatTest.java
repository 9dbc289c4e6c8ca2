package com.microsoft.intune.mam.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentCompatTest {

    @Test
    public void gettersReturnTheExtrasTheIntentCarries() {
        Bundle one = new Bundle();
        one.putString("k", "v");
        Bundle two = new Bundle();
        // 42L goes through putExtra(String, long); the extras keep it as a Long, which is
        // Serializable, so getSerializableExtra with Long.class finds it.
        Intent intent = new Intent()
                .putExtra("parcelable", one)
                .putExtra("array", new Parcelable[]{one, two})
                .putExtra("serializable", 42L)
                .putParcelableArrayListExtra("list", new ArrayList<>(Arrays.asList(one, two)));

        assertEquals("v", IntentCompat.getParcelableExtra(intent, "parcelable", Bundle.class).getString("k"));
        // The typed getter must hand back both bundles in their order.
        assertArrayEquals(new Parcelable[]{one, two}, IntentCompat.getParcelableArrayExtra(intent, "array", Bundle.class));
        assertEquals(42L, IntentCompat.getSerializableExtra(intent, "serializable", Long.class));
        assertEquals(Arrays.asList(one, two), IntentCompat.getParcelableArrayListExtra(intent, "list", Bundle.class));
    }
}

package com.brabevel.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PointrServiceParamsTest {
    @SuppressWarnings("unchecked")
    public static final PointrServiceParams PARAMS = new PointrServiceParams("Title", "Text", android.R.drawable.ic_dialog_info, (Class) Activity.class);

    @Test
    public void paramsSurviveGsonAndParcel() {
        assertEquals(PARAMS, PointrServiceParams.deserialize(PARAMS.serialize()));

        Parcel parcel = Parcel.obtain();
        PARAMS.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(PARAMS, PointrServiceParams.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void aMalformedStringGivesNull() {
        assertNull(PointrServiceParams.deserialize("not params"));
    }

    @Test
    public void storedParamsNamingAnActivityThatIsGoneGiveNull() {
        assertNull(PointrServiceParams.deserialize(PARAMS.serialize().replace("android.app.Activity", "android.app.GoneActivity")));
    }
}

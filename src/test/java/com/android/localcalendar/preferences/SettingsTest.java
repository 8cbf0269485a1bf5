/*
 * Checks that getModelName gives Build.MODEL until the series system property set here is
 * non-empty, and that property after. The Settings object is built before either value changes, so
 * neither is fixed at construction.
 */
package com.android.localcalendar.preferences;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void nonEmptySeriesPropertyWinsOverModel() {
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        ShadowBuild.setModel("Model X");
        assertEquals("Model X", settings.getModelName());
        ShadowSystemProperties.override("ro.lenovo.series", "Series Y");
        assertEquals("Series Y", settings.getModelName());
    }
}

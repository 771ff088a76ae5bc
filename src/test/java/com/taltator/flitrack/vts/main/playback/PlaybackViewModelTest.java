/*
 * Checks PlaybackViewModel's round trip with StandInServer: it fetches the user's playback
 * settings as JSON, changes them through a PlaybackSettingItem, saves, then fetches again to see
 * the stored values. load uses a new model each time, so the second read shows what the server
 * kept rather than state left in a model.
 */
package com.taltator.flitrack.vts.main.playback;

import com.google.gson.JsonObject;
import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.models.PlaybackSettingItem;

import core.app.base.common.viewmodel.Resource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaybackViewModelTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.logIn("demo", "demo123");
    }

    /**
     * The cast assumes a Resource.Success. An error result would throw ClassCastException here and
     * fail the test.
     */
    @SuppressWarnings("unchecked")
    private static JsonObject load() throws Exception {
        PlaybackViewModel model = new PlaybackViewModel();
        model.getUserPlaybackSettingData();
        StandInServer.idleUntil(() -> model.getSettingResult().getValue() != null);
        // Waiting for any non-null value covers both success and error, and the cast decides which
        // one it was.
        return ((Resource.Success<JsonObject>) model.getSettingResult().getValue()).getData();
    }

    @Test
    public void loadsThePlaybackSettingsAndSavesTheEditedOnes() throws Exception {
        JsonObject settings = load();
        assertTrue(settings.get("show_stoppage").getAsBoolean());
        assertEquals(60, settings.get("speed").getAsInt());

        PlaybackViewModel model = new PlaybackViewModel();
        // The saved settings start from the loaded JSON handed in by setSettingsJson, with the
        // item below applied on top.
        model.setSettingsJson(settings.toString());
        // The values read back after the save (show_stoppage false, stoppage 15, speed 80, idle 7,
        // plus apply_speed and show_datapoints true) all come from this item.
        model.getSettingItem().setValue(new PlaybackSettingItem(false, 15, true, 80, "km", false, true, 7, true, false, true));
        model.saveUserPlayBackSetting();
        StandInServer.idleUntil(() -> model.getSaveResult().getValue() != null);
        assertTrue(model.getSaveResult().getValue() instanceof Resource.Success);

        JsonObject saved = load();
        assertEquals(false, saved.get("show_stoppage").getAsBoolean());
        assertEquals(15, saved.get("stoppage").getAsInt());
        assertEquals(true, saved.get("apply_speed").getAsBoolean());
        assertEquals(80, saved.get("speed").getAsInt());
        assertEquals(7, saved.get("idle").getAsInt());
        assertEquals(true, saved.get("show_datapoints").getAsBoolean());
    }
}

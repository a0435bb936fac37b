package com.mivorio.dev86290.app245500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast4013Test {

    @Test
    public void listsTheEpisodesExpandedThenLoadedFromTheSavedFile() throws Exception {
        Host host = new Host();
        ActivityController<Podcast4013> first = Robolectric.buildActivity(Podcast4013.class).setup();
        Podcast4013 podcast = first.get();
        assertTrue(host.runUntil(() -> (podcast.getListAdapter() != null) && (podcast.getListAdapter().getCount() == 4)));
        ListAdapter adapter = podcast.getListAdapter();
        assertEquals("Episode 1: Welcome", ((AudioItem) adapter.getItem(0)).getTitle());
        assertEquals("Live", ((AudioItem) adapter.getItem(3)).getTitle());
        File saved = new File(podcast.getFilesDir(), "Podcast4013_playlist.json");
        assertTrue(host.runUntil(saved::exists));
        assertTrue(host.delivered.contains("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.EXPAND"));
        first.pause().stop().destroy();
        host.run(200);
        host.delivered.clear();

        Podcast4013 again = Robolectric.buildActivity(Podcast4013.class).setup().get();
        assertTrue(host.runUntil(() -> (again.getListAdapter() != null) && (again.getListAdapter().getCount() == 4)));
        assertTrue(host.delivered.contains("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.LOAD"));
        assertFalse(host.delivered.contains("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.EXPAND"));
    }
}

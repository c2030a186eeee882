package org.evnedex.memory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startDealsLoadsImagesAndOpensSounds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(72, activity.game.cards.length);
        for (android.graphics.Bitmap thumb : activity.thumbs) assertNotNull(thumb);
        assertEquals(76, activity.sounds.size());
        for (int i = 1; i <= 72; i++) assertTrue(activity.sounds.containsKey(String.format("number-%02d", i)));
        assertTrue(activity.sounds.keySet().containsAll(java.util.List.of("pair-mila", "pair-computer", "pair-timo", "pair-other")));
    }
}

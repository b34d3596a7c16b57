/*
 * Checks a fresh start. The Converter tab shows its two button labels and the empty-list prompt.
 * After switching to the second tab and running the main looper, the Conversions tab shows its own
 * empty prompt.
 */
package com.drarito.app.mp3wav;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startsOnTheConverterAndReachesTheConversions() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        View converter = home.converter.getView();
        assertEquals("Add file", ((TextView) converter.findViewById(R.id.add_file)).getText().toString());
        assertEquals("Convert", ((TextView) converter.findViewById(R.id.convert_file)).getText().toString());
        assertTrue(converter.findViewById(R.id.no_media_prompt).isShown());

        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // This runs the work posted by the page change before the second fragment's view is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.conversions.getView().findViewById(R.id.no_media_prompt).isShown());
    }
}

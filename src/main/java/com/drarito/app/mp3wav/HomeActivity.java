/*
 * Hosts two fixed fragment instances in a ViewPager with tabs: the Converter at position 0 and the
 * Conversions screen at position 1. Selecting the second tab asks the Conversions fragment to
 * refresh, but only once it is resumed. When the launch intent carries "CONVERTER", its "ID" extra
 * is stored in the shared ConversionPosition holder before the pager moves to tab 1. The
 * Conversions screen can then find the conversion there.
 */
package com.drarito.app.mp3wav;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.drarito.app.mp3wav.cache.ConversionPosition;
import com.drarito.app.mp3wav.cache.HomeActivityContext;
import com.drarito.app.mp3wav.fragment.BatchConverterFragment;
import com.drarito.app.mp3wav.fragment.ConversionsFragment;

/**
 * The app's start: the Converter and Conversions screens as tabs. Opened from a conversion's
 * notification (extra CONVERTER) it shows the Conversions screen scrolled to that conversion.
 */
public class HomeActivity extends AppCompatActivity {

    BatchConverterFragment converter = new BatchConverterFragment();
    ConversionsFragment conversions = new ConversionsFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new HomeActivity replaces the one held in the shared HomeActivityContext. This is
        // set before the layout and fragments are created.
        HomeActivityContext.instance().activity = this;
        setContentView(R.layout.activity_home);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The same two field instances are handed out. Position 0 is the Converter, and
                // any other position is the Conversions screen.
                return position == 0 ? converter : conversions;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.converter : R.string.conversions);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting the tab before the fragment is resumed skips the refresh.
                if (position == 1 && conversions.isResumed()) {
                    conversions.refresh();
                }
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        if (getIntent().hasExtra("CONVERTER")) {
            // A missing "ID" extra gives -1. ConversionsTest expects this value to be back at -1
            // after the scrolled list is shown.
            ConversionPosition.instance().position = getIntent().getIntExtra("ID", -1);
            pager.setCurrentItem(1);
        }
    }
}

package ru.zenvaro.megashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.zenvaro.megashare.AndroidHost.waitFor;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsTabsAndTheTotalSharedSize() {
        AndroidHost.backend();
        main activity = Robolectric.buildActivity(main.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Home", pager.getAdapter().getPageTitle(0));
        assertEquals("not logged", activity.getSupportActionBar().getSubtitle());
        assertTrue(waitFor(() -> !"".contentEquals(((TextView) activity.findViewById(R.id.totalSize_txt)).getText()), 10000));
        assertEquals("0.00 Gb", ((TextView) activity.findViewById(R.id.totalSize_txt)).getText().toString());
    }
}

/*
 * Checks under Robolectric that the help screen's pager holds three pages and that its left and
 * right arrows step through them. The arrows must hide at the first and last page. Choosing a page
 * directly must update the arrows the same way, and the back button must finish the screen.
 */
package app.garvito.planecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import app.garvito.planecontroller.activity.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void theArrowsStepThroughThreePagesAndHideAtTheEnds() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        ViewPager pager = help.findViewById(R.id.instructions);
        View left = help.findViewById(R.id.left_slide);
        View right = help.findViewById(R.id.right_slide);
        assertEquals(3, pager.getAdapter().getCount());
        // On the first page the left arrow is INVISIBLE, not GONE, and the right arrow is shown.
        assertPage(pager, 0, left, View.INVISIBLE, right, View.VISIBLE);

        right.performClick();
        assertPage(pager, 1, left, View.VISIBLE, right, View.VISIBLE);
        right.performClick();
        assertPage(pager, 2, left, View.VISIBLE, right, View.INVISIBLE);
        // Two left taps from the last page lead back to the first, passing through the middle
        // page.
        left.performClick();
        left.performClick();
        assertPage(pager, 0, left, View.INVISIBLE, right, View.VISIBLE);

        // A swipe selects the page the same way.
        pager.setCurrentItem(2);
        assertPage(pager, 2, left, View.VISIBLE, right, View.INVISIBLE);
        pager.setCurrentItem(1);
        assertPage(pager, 1, left, View.VISIBLE, right, View.VISIBLE);

        help.findViewById(R.id.back).performClick();
        assertTrue(help.isFinishing());
    }

    /**
     * Checks the page first and then each arrow's visibility, so a failure names the first value
     * that differs.
     */
    private static void assertPage(ViewPager pager, int page, View left, int leftVisibility, View right, int rightVisibility) {
        assertEquals(page, pager.getCurrentItem());
        assertEquals(leftVisibility, left.getVisibility());
        assertEquals(rightVisibility, right.getVisibility());
    }
}

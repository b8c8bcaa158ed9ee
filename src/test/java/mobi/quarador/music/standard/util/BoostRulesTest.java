/*
 * Pins FeedUtil's boost arithmetic to fixed cases. calcBoostTop1Stars takes the current leader (or
 * null), the user's id and the user's stars. The affordability and step helpers read the hearts
 * balance set on the app's creditViewModel.
 */
package mobi.quarador.music.standard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.SuperStarBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a boost rests on: stars needed for the top spot, and what the credit balance affords. */
@RunWith(RobolectricTestRunner.class)
public class BoostRulesTest {
    /**
     * Builds a SuperStarBean with only userId and starCount set.
     */
    private static SuperStarBean leader(long userId, int starCount) {
        SuperStarBean bean = new SuperStarBean();
        bean.userId = userId;
        bean.starCount = starCount;
        return bean;
    }

    @Test
    public void starsForTheTopSpot() {
        // With no leader, 1 star takes the top spot. A leader that is the user needs 0. Leader 8
        // with 12 against the user's 5 needs 8 (12 - 5 + 1). A leader with 3, below the user's 5,
        // needs 1.
        assertEquals(1, FeedUtil.calcBoostTop1Stars(null, 7, 0));
        assertEquals(0, FeedUtil.calcBoostTop1Stars(leader(7, 12), 7, 5));
        assertEquals(8, FeedUtil.calcBoostTop1Stars(leader(8, 12), 7, 5));
        assertEquals(1, FeedUtil.calcBoostTop1Stars(leader(8, 3), 7, 5));
    }

    @Test
    public void eachStepCostsTenCredits() {
        // At 30 hearts and ten per step, 3 steps cost 30 and are affordable; 4 cost 40 and are
        // not.
        SysApplication.getInstance().creditViewModel.setHearts(30);
        assertTrue(FeedUtil.canAffordBoost(3));
        assertFalse(FeedUtil.canAffordBoost(4));
        // 35.9 hearts gives 3 whole steps, and the text shows "35", cut down rather than rounded.
        SysApplication.getInstance().creditViewModel.setHearts(35.9);
        assertEquals(3, FeedUtil.getBoostStep());
        assertEquals("35", SysApplication.getInstance().creditViewModel.getHeartsText());
    }
}

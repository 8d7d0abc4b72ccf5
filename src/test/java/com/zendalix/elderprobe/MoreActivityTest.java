/*
 * Checks the two ways out of the more screen: the 家人管理 entry must start FamilyAdminActivity, and
 * the back entry must finish the activity itself.
 */
package com.zendalix.elderprobe;

import static com.zendalix.elderprobe.Ui.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
    @Test public void familyAdminOpensAndBackFinishes() {
        // setup runs the whole create-to-resume sequence, so the entries are shown and can be
        // tapped.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        tap(more, "家人管理");
        assertEquals(FamilyAdminActivity.class.getName(), nextActivity().getComponent().getClassName());
        tap(more, "返回长辈主页");
        assertTrue(more.isFinishing());
    }
}

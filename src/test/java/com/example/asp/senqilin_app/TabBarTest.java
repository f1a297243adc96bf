/*
 * Checks the bottom tab bar on every screen of five sections. SCREENS[s] lists the screens of the
 * section whose tab is TABS[s] and whose entry screen is SECTIONS[s]. Each screen starts with
 * empty shop-profile extras and two picture URLs on the base test's server, and anything it
 * started by itself is discarded. Exactly its own section's tab must then be selected, and tapping
 * each tab in turn must start that tab's entry screen, even on the entry screen itself.
 */
package com.example.asp.senqilin_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TabBarTest extends AppTest {
    static final int[] TABS = {R.id.txt_stockt, R.id.txt_rebate, R.id.txt_mine, R.id.txt_lipei, R.id.txt_customers};
    static final Class<?>[] SECTIONS = {MenuActivity.class, RewardActivity.class, ContactsActivity.class,
            ClaimListActivity.class, MyStoreActivity.class};
    static final Class<?>[][] SCREENS = {
            {MenuActivity.class, CaptureResultActivity.class, CaptureChukuRActivity.class, StoreActivity.class,
                    SelectStoreActivity.class, HistoryActivity.class, SelectHistoryActivity.class},
            {RewardActivity.class, SaleRewardActivity.class, SignedRewardActivity.class, SignedStandActivity.class,
                    ToSignedActivity.class},
            {ContactsActivity.class, CustomerDetailActivity.class},
            {ClaimListActivity.class, ClaimDetailActivity.class},
            {MyStoreActivity.class, BasicInfoActivity.class, NoticeActivity.class, FeedbackActivity.class,
                    ChangePassActivity.class, AboutActivity.class}};

    @Test
    @SuppressWarnings("unchecked")
    public void onEveryScreenItsSectionTabIsSelectedAndEachTabOpensItsSection() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            for (Class<?> cls : SCREENS[s]) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
                // One intent serves every screen: these shop fields are given as empty text, and
                // the pictures as URLs the test server can answer.
                for (String k : "lssren lssname lsstel cityId lssdz lss_content_sales lss_content_content".split(" ")) {
                    intent.putExtra(k, "");
                }
                intent.putExtra("lss_img_one", url() + "pic/a.png").putExtra("lss_img_two", url() + "pic/b.png");
                Activity a = start((Class<Activity>) cls, intent);
                while (shadowOf(a).getNextStartedActivity() != null) {
                    // drops what the screen started by itself
                }
                for (int t = 0; t < TABS.length; t++) {
                    // The message names the screen and the tab index, and the expected value is
                    // true only for the screen's own section.
                    assertEquals(cls.getSimpleName() + " tab " + t, t == s, a.findViewById(TABS[t]).isSelected());
                }
                for (int t = 0; t < TABS.length; t++) {
                    click(a, TABS[t]);
                    next(a, SECTIONS[t]);
                }
            }
        }
    }
}

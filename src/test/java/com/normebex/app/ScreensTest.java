/*
 * Opens each screen with the extra its callers send and checks that its own layout loaded, using
 * one view id of its own plus the shared imageview_arm.
 */
package com.normebex.app;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

public class ScreensTest extends AppTest {

    /**
     * An Integer value goes in as an int extra and any other non-null value as a String; null adds
     * no extra.
     */
    private Intent intent(Class<? extends Activity> activity, String key, Object value) {
        Intent intent = new Intent(app(), activity);
        if (value instanceof Integer) intent.putExtra(key, (Integer) value);
        else if (value != null) intent.putExtra(key, (String) value);
        return intent;
    }

    private void opens(Class<? extends Activity> activity, String key, Object value, int ownView) {
        Activity screen = open(activity, intent(activity, key, value));
        // The class's simple name labels the failure message.
        assertNotNull(activity.getSimpleName(), screen.findViewById(ownView));
        assertNotNull(activity.getSimpleName(), screen.findViewById(R.id.imageview_arm));
    }

    @Test
    public void eachScreenOpensFromItsCallersIntentWithItsOwnLayout() {
        opens(Begin.class, null, null, R.id.lin_showroom_button);
        opens(BeginBackup.class, null, null, R.id.txt_url);
        opens(Signin.class, "action", "choose", R.id.btn_choose_signin);
        // The screens before this line open signed out; the rest are opened with a member signed
        // in.
        signIn("09120000001");
        opens(Main.class, null, null, R.id.menu_signout);
        opens(ListGood.class, "kindex", 101, R.id.viewpager_banner);
        opens(ListSublist.class, null, null, R.id.listview);
        opens(ListNews.class, "kind", "news", R.id.listview);
        opens(ListBasket.class, null, null, R.id.lin_no_basket_list);
        opens(ViewNews.class, "kindex", 2, R.id.scrollview_map);
        opens(ViewBasket.class, "code", 1001, R.id.lin_basket_row);
    }
}

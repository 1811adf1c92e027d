/*
 * Checks that drawer items get bitmap icons from the server's menu icon path and badges from its
 * counts. Icons are compared by colour: iconColours reads each item's top-left pixel without
 * alpha, and colourOf computes the colour expected for a path, the lower 24 bits of the path
 * string's hashCode. badges reads each item's badge text, or null where there is none. Server data
 * is changed through BackendServer.state(), then picked up by a pause and resume of the activity.
 */
package de.lorvenix.gba.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonParser;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.lorvenix.AppTestSupport;
import de.lorvenix.stubs.BackendServer;

/** Menu icons from the CDN and badges on the drawer items, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuIconsAndBadgesTest {

    @Rule
    public final ExternalResource server = AppTestSupport.server();

    private static final String ICONS = "/cdn/assets/menuicons/";

    /** Per drawer item the colour of its bitmap icon; the server paints each CDN icon in a colour from its path. */
    private static List<Integer> iconColours(MainActivity4 main) {
        List<Integer> colours = new ArrayList<>();
        for (IDrawerItem<?, ?> item : main.drawer.getDrawerItems()) {
            Drawable icon = ((PrimaryDrawerItem) item).getIcon().getIcon();
            // An icon that is not a bitmap yields null, so both lists line up by item index; &
            // 0xFFFFFF drops alpha so only RGB is compared.
            colours.add(icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap().getPixel(0, 0) & 0xFFFFFF : null);
        }
        return colours;
    }

    private static Integer colourOf(String icon) {
        // Hashes the full path including ICONS, so it matches only if the server colours by the
        // same full path string.
        return (ICONS + icon).hashCode() & 0xFFFFFF;
    }

    private static List<String> badges(MainActivity4 main) {
        List<String> badges = new ArrayList<>();
        for (IDrawerItem<?, ?> item : main.drawer.getDrawerItems()) {
            StringHolder badge = ((PrimaryDrawerItem) item).getBadge();
            // Null when the item has no badge, which keeps the list aligned with the drawer items.
            badges.add(badge == null ? null : badge.getText().toString());
        }
        return badges;
    }

    @Test
    public void drawerItemsCarryTheCdnIconsFetchedOnceAcrossStarts() throws Exception {
        List<String> icons = List.of("skyliners/android/news.png", "skyliners/android/list.png", "skyliners/android/camera.png",
                "skyliners/android/ticket.png", "default/android/profile.png", "default/android/chat.png",
                "default/android/map.png", "default/android/help.png");
        List<Integer> expected = new ArrayList<>();
        for (String icon : icons) expected.add(colourOf(icon));

        assertEquals(expected, iconColours(AppTestSupport.startApp()));
        // The second start must show the same icons, yet each path is requested only once across
        // both starts.
        assertEquals(expected, iconColours(AppTestSupport.startApp()));
        for (String icon : icons) assertEquals(icon, 1, BackendServer.requestCount(ICONS + icon));
    }

    @Test
    public void itemWithoutOrWithUndeliveredIconKeepsItsOwnAndTheOthersGetTheirs() throws Exception {
        // news names an svg icon, karte none, and hilfe a png; only hilfe is expected to end up
        // with the CDN bitmap.
        MainActivity4 main = AppTestSupport.startMain("{name:'skyliners-app',appColor:{r:0,g:87,b:164},components:["
                + "{name:'news',type:'TextImage',title:'Neuigkeiten',icon:'news.svg'},{name:'karte',type:'Map',title:'Karte'},{name:'hilfe',type:'Help',title:'Hilfe',icon:'help.png'}]}",
                "{deviceId:'d1',components:[{name:'news',state:'PUBLIC'},{name:'karte',state:'PUBLIC'},{name:'hilfe',state:'PUBLIC'}]}");

        // assertSame: the news item keeps the exact Drawable object of its navigation item, not a
        // loaded copy.
        assertSame(main.getNavigationItems().get(0).getIcon(), ((PrimaryDrawerItem) main.drawer.getDrawerItems().get(0)).getIcon().getIcon());
        assertEquals(colourOf("default/android/help.png"), iconColours(main).get(2)); // also past one without icon
    }

    @Test
    public void badgesFollowTheServersCountsAndSelectingAnItemClearsItsBadge() throws Exception {
        // Adds a ref to the sixth server component, the fan chat, before the app starts.
        BackendServer.state().getAsJsonArray("components").get(5).getAsJsonObject().addProperty("ref", "chat-ref"); // fanchat
        MainActivity4 main = AppTestSupport.startApp();
        // Neuigkeiten, Spielplan, Fan-Foto, Ticketshop, Profil, Fan-Chat (chat unread count), Anfahrt, Hilfe
        assertEquals(Arrays.asList("3", "1", null, null, null, "2", null, null), badges(main));

        BackendServer.state().add("badges", JsonParser.parseString("{news: 5}"));
        BackendServer.state().add("chatUnread", JsonParser.parseString("0"));
        // After pause and resume the counts are read again: news becomes 5, Spielplan's badge
        // disappears and a chat unread count of 0 shows no badge.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppTestSupport.settle();
        assertEquals(Arrays.asList("5", null, null, null, null, null, null, null), badges(main));

        // Selecting the first item with the click handler fired clears its badge; no other item
        // had one left, so all badges are null.
        main.drawer.setSelection(0, true);
        AppTestSupport.settle();
        assertTrue(badges(main).stream().allMatch(b -> b == null));
    }
}

/*
 * Drives the running app through its event bus, with the backend that the rule provides. Posting
 * an OpenListDetailEvent should make MainActivity4 start ListDetailActivity for a result, and the
 * test then builds that activity from the captured intent to check what it shows. An entry id that
 * the list lacks must start nothing. The second test registers a Lists subscriber to count the
 * list components that reach the bus. Each test calls AppTestSupport.settle after posting and
 * before it asserts anything.
 */
package de.lorvenix.gba.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.lorvenix.AppTestSupport;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.gba.utils.OpenListDetailEvent;
import de.lorvenix.portal.dto.component.ListComponent;

/** OpenListDetailEvent: the list is loaded from the server and the chosen entry opens in ListDetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class ListDetailActivityTest {

    /**
     * JUnit runs the ExternalResource's before and after around every test method, so each test
     * gets its own backend.
     */
    @Rule
    public final ExternalResource server = AppTestSupport.server();

    @Test
    public void openListDetailEventShowsTheEntryOfThatPoi() throws Exception {
        MainActivity4 main = AppTestSupport.startApp();
        main.appContext.getEventBus().post(new OpenListDetailEvent("spielplan", "spiel-2"));
        AppTestSupport.settle();

        // Takes the first intent the activity passed to startActivityForResult, with the request
        // code it used.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(99, started.requestCode);
        assertEquals(ListDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the layout is filled from the captured
        // intent's extras.
        ListDetailActivity detail = Robolectric.buildActivity(ListDetailActivity.class, started.intent).setup().get();
        assertEquals("Auswärtsspiel in Bonn", detail.getTitle().toString());
        ViewGroup content = detail.findViewById(android.R.id.content);
        // The first child of content is the root layout, and its first child is the entry row.
        // Reordering the detail layout breaks these index lookups.
        ViewGroup entry = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("Auswärtsspiel in Bonn", ((TextView) entry.getChildAt(0)).getText().toString());
        assertEquals("Sonntag, 15:00 Uhr, Fanbus ab 11:00 Uhr", ((TextView) entry.getChildAt(1)).getText().toString());
    }

    /** Keeps the list components posted on the bus. */
    public static class Lists {
        /**
         * Kept in posting order.
         */
        public final List<ListComponent> posted = new ArrayList<>();

        /**
         * EventBus 2 finds subscriber methods by this public name and delivers on the main thread,
         * so delivery waits for the main looper to run.
         */
        public void onEventMainThread(ListComponent list) {
            posted.add(list);
        }
    }

    @Test
    public void listWithoutSelectedOrKnownPoiOpensNothing() throws Exception {
        MainActivity4 main = AppTestSupport.startApp();
        EventBus bus = main.appContext.getEventBus();
        Lists lists = new Lists();
        bus.register(lists);
        bus.post(new LoadComponentEvent(ListComponent.class, "spielplan", false));
        bus.post(new OpenListDetailEvent("spielplan", "spiel-99"));
        AppTestSupport.settle();

        // Two lists reach the subscriber across the two posts above. With no entry "spiel-99", no
        // activity is started.
        assertEquals(2, lists.posted.size());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

package de.lorvenix.gba.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.lorvenix.AppTestSupport;
import de.lorvenix.R;
import de.lorvenix.gba.component.TextFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivity4Test {

    public static final String SPEC = "{name:'demo',appColor:{r:200,g:40,b:40},components:["
            + "{name:'news',ref:'r-news',type:'TextImage',title:'Neuigkeiten'},"
            + "{name:'help',ref:'r-help',type:'Help',title:'Hilfe'},"
            + "{name:'draft',ref:'r-draft',type:'TextImage',title:'Entwurf'}]}";
    public static final String DEVICE = "{deviceId:'d1',pin:'1234',components:["
            + "{name:'news',ref:'r-news',state:'PUBLIC'},{name:'help',ref:'r-help',state:'PUBLIC'},"
            + "{name:'draft',ref:'r-draft',state:'DRAFT'}]}";

    @Test
    public void showsToolbarDrawerOfPublicComponentsAndTheFirstFragment() throws Exception {
        MainActivity4 activity = AppTestSupport.startMain(SPEC, DEVICE);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        assertEquals(List.of("Neuigkeiten", "Hilfe"), AppTestSupport.drawerTitles(activity));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof TextFragment);
        assertEquals("Neuigkeiten", activity.getTitle().toString());
    }
}

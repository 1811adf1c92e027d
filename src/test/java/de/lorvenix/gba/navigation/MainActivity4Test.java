package de.lorvenix.gba.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;


import com.google.gson.Gson;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.lorvenix.R;
import de.lorvenix.gba.component.TextFragment;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;

@RunWith(RobolectricTestRunner.class)
public class MainActivity4Test {

    public static final String SPEC = "{name:'demo',appColor:{r:200,g:40,b:40},components:["
            + "{name:'news',ref:'r-news',type:'TextImage',title:'Neuigkeiten'},"
            + "{name:'help',ref:'r-help',type:'Help',title:'Hilfe'},"
            + "{name:'draft',ref:'r-draft',type:'TextImage',title:'Entwurf'}]}";
    public static final String DEVICE = "{deviceId:'d1',pin:'1234',components:["
            + "{name:'news',ref:'r-news',state:'PUBLIC'},{name:'help',ref:'r-help',state:'PUBLIC'},"
            + "{name:'draft',ref:'r-draft',state:'DRAFT'}]}";

    public static MainActivity4 start(String spec, String device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity4.class);
        intent.putExtra("projectSpec", new Gson().fromJson(spec, ProjectSpecification.class));
        intent.putExtra("deviceConfig", new Gson().fromJson(device, DeviceInfo.class));
        MainActivity4 activity = Robolectric.buildActivity(MainActivity4.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static List<String> drawerTitles(MainActivity4 activity) {
        List<String> titles = new ArrayList<>();
        for (IDrawerItem<?, ?> item : activity.drawer.getDrawerItems()) {
            titles.add(((Nameable<?>) item).getName().getText().toString());
        }
        return titles;
    }

    @Test
    public void showsToolbarDrawerOfPublicComponentsAndTheFirstFragment() {
        MainActivity4 activity = start(SPEC, DEVICE);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        assertEquals(List.of("Neuigkeiten", "Hilfe"), drawerTitles(activity));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof TextFragment);
        assertEquals("Neuigkeiten", activity.getTitle().toString());
    }
}

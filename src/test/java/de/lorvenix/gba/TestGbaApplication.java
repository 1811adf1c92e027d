package de.lorvenix.gba;

import java.lang.reflect.Field;
import java.util.Map;

import androidx.core.content.FileProvider;

import io.paperdb.Paper;

/**
 * The application Robolectric creates for each test (it takes Test + the manifest's class name):
 * Paper keeps its books and FileProvider the roots it read (an earlier test's folders) in static fields, which outlive
 * a test, so each test starts with none, as a fresh install does.
 */
public class TestGbaApplication extends GbaApplication {

    @Override
    public void onCreate() {
        clear(Paper.class, "mBookMap");
        clear(FileProvider.class, "sCache");
        super.onCreate();
    }

    private static void clear(Class<?> owner, String staticMap) {
        try {
            Field field = owner.getDeclaredField(staticMap);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

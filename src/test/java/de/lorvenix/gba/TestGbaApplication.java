package de.lorvenix.gba;

import java.lang.reflect.Field;
import java.util.Map;

import io.paperdb.Paper;

/**
 * The application Robolectric creates for each test (it takes Test + the manifest's class name):
 * Paper keeps its books in static fields, which outlive a test, so each test starts with none, as a fresh install does.
 */
public class TestGbaApplication extends GbaApplication {

    @Override
    public void onCreate() {
        try {
            Field books = Paper.class.getDeclaredField("mBookMap");
            books.setAccessible(true);
            ((Map<?, ?>) books.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

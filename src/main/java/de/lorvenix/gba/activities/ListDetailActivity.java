/*
 * Builds its screen in code: a bold title and the description stacked in a vertical layout inside
 * a scroll view, with the entry's title also used as the activity title. The entry comes from the
 * intent as a serialized ListComponent.Entry.
 */
package de.lorvenix.gba.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.lorvenix.portal.dto.component.ListComponent;

/**
 * Shows one entry of a list component (extra "listEntry"): its title and description.
 */
public class ListDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must put this extra; without it entry is null and setTitle throws.
        ListComponent.Entry entry = (ListComponent.Entry) getIntent().getSerializableExtra("listEntry");
        setTitle(entry.getTitle());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);

        TextView title = new TextView(this);
        title.setText(entry.getTitle());
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(title);

        TextView description = new TextView(this);
        description.setText(entry.getDescription());
        description.setPadding(0, 24, 0, 0);
        layout.addView(description);

        // A ScrollView takes a single child, hence the wrapping layout; long descriptions then
        // scroll.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }
}

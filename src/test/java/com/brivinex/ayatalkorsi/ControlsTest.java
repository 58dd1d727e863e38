/*
 * Robolectric tests of two UI pieces: a grid layout manager whose span count is recomputed from
 * the list's width once layout runs, and a checkbox preference whose bound title may take more
 * than one line. The helper columnsAfterLayout places a RecyclerView at a given pixel width in a
 * real activity, lets the main looper run the layout, and returns the resulting span count after
 * checking that a detach and reattach leave it unchanged.
 */
package com.brivinex.ayatalkorsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * With the wide-screen qualifier the count grows with the width: 1700 px gives 4 columns and
     * 2500 px gives 6.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void onAWideScreenTheColumnsComeClosestToTheReferenceWidth() {
        assertEquals(4, columnsAfterLayout(1700));
        assertEquals(6, columnsAfterLayout(2500));
    }

    /**
     * On a 360dp-wide configuration the same 1700 px width keeps the 3 passed to the constructor.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void onANarrowScreenTheMinimumColumnCountStays() {
        assertEquals(3, columnsAfterLayout(1700));
    }

    @Test
    public void checkboxPreferenceTitleWrapsOverSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Play each track as soon as it is downloaded");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // Straight from inflation the title is held to one line; only binding through
        // onBindViewHolder lifts that limit, which the final assertion checks.
        assertEquals(1, title.getMaxLines());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertTrue(title.getMaxLines() > 1);
    }

    private static int columnsAfterLayout(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        activity.setContentView(list, new ViewGroup.LayoutParams(width, 600));
        // No layout pass has run yet, so the count is still the constructor's 3.
        assertEquals(3, manager.getSpanCount());
        // Running the pending main-looper work performs the layout in which the count is derived
        // from the width.
        shadowOf(Looper.getMainLooper()).idle();
        int columns = manager.getSpanCount();
        // detached and attached again, as a reused view is
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // The reattached view must keep the count it already computed rather than reset or change
        // it.
        assertEquals(columns, manager.getSpanCount());
        return columns;
    }
}

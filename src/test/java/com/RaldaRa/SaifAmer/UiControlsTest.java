package com.RaldaRa.SaifAmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UiControlsTest {

    /** A RecyclerView 1000 px wide in an activity; its manager asks for 3 columns. */
    private static int[] spanCounts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager waiting = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(waiting);
        activity.setContentView(view, new ViewGroup.LayoutParams(1000, 500));
        int beforeLayout = waiting.getSpanCount();
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager laidOut = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(laidOut);
        return new int[] {beforeLayout, waiting.getSpanCount(), laidOut.getSpanCount()};
    }

    // Screen 720 px: the target column is 240 px, and 4 columns of 250 px come closest.
    @Test
    @Config(qualifiers = "w720dp-h1280dp-port-mdpi")
    public void portraitSpanCountComesFromTheWidthOnceThereIsOne() {
        int[] counts = spanCounts();
        assertEquals(3, counts[0]);
        assertEquals(4, counts[1]);
        assertEquals(4, counts[2]);
    }

    @Test
    @Config(qualifiers = "w720dp-h400dp-land-mdpi")
    public void landscapeKeepsTheRequestedSpanCount() {
        int[] counts = spanCounts();
        assertEquals(3, counts[1]);
        assertEquals(3, counts[2]);
    }

    @Test
    public void tintFollowsTheViewStateAndSetImageTint() {
        Context context = RuntimeEnvironment.getApplication();
        TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
        ColorStateList states = context.getResources().getColorStateList(android.R.color.primary_text_dark, null);
        int enabled = states.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        int disabled = states.getColorForState(view.getDrawableState(), 0);
        assertTrue(enabled != disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        TintableImageView.setImageTint(view, 0, ColorStateList.valueOf(0xff00ff00));
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        TintableImageView.setImageTint(view, 0, null);
        view.setEnabled(true);
        assertNull(view.getColorFilter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(title));
        assertTrue(title.getMaxLines() > 1);
    }
}

/*
 * Checks three custom widgets under Robolectric: the span count the column grid layout manager
 * settles on, the colour filter TintableImageView derives from its tint, and the title wrapping of
 * CustomCheckboxPreference. Screen qualifiers come from @Config on each test, so the same view
 * width can give different span counts in portrait and in landscape.
 */
package com.RaldaRa.SaifAmer;

import static org.junit.Assert.assertArrayEquals;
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

    /** Span counts of a manager asking for 3: before and after layout, and set after layout. */
    private static int[] spanCounts(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        // Installed while the view has no size yet, so the span count read just below comes before
        // any layout.
        ColumnGridLayoutManager waiting = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(waiting);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, 500));
        int beforeLayout = waiting.getSpanCount();
        // Runs layout; afterwards the first manager is read again and a second one is installed on
        // the view that now has a width.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager laidOut = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(laidOut);
        return new int[] {beforeLayout, waiting.getSpanCount(), laidOut.getSpanCount()};
    }

    // Screen 1080 px, 3 columns asked for: the target column is 360 px. The comment's example, a
    // view of 1000 px, keeps 3 columns (333 px); a view of 1500 px takes 4 (375 px).
    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitSpanCountComesFromTheWidthOnceThereIsOne() {
        // At 1000 px both managers keep 3; at 1500 px the first goes from 3 to 4 once laid out,
        // and the one set after layout gives 4 as well.
        assertArrayEquals(new int[] {3, 3, 3}, spanCounts(1000));
        assertArrayEquals(new int[] {3, 4, 4}, spanCounts(1500));
    }

    @Test
    @Config(qualifiers = "w1080dp-h600dp-land-mdpi")
    public void landscapeKeepsTheRequestedSpanCount() {
        // The same 1500 px view that gives 4 in portrait stays at 3 here.
        assertArrayEquals(new int[] {3, 3, 3}, spanCounts(1500));
    }

    @Test
    public void tintFollowsTheViewStateAndSetImageTint() {
        Context context = RuntimeEnvironment.getApplication();
        TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
        ColorStateList states = context.getResources().getColorStateList(android.R.color.primary_text_dark, null);
        int enabled = states.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Disabling changes the drawable state, and the filter follows without any further call.
        view.setEnabled(false);
        int disabled = states.getColorForState(view.getDrawableState(), 0);
        assertTrue(enabled != disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        TintableImageView.setImageTint(view, 0, ColorStateList.valueOf(0xff00ff00));
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // A null tint removes the filter, and the state change after it does not bring the filter
        // back.
        TintableImageView.setImageTint(view, 0, null);
        view.setEnabled(true);
        assertNull(view.getColorFilter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // Single line on purpose, so a maxLines above 1 after binding can only come from the
        // preference.
        title.setSingleLine(true);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(title));
        assertTrue(title.getMaxLines() > 1);
    }
}

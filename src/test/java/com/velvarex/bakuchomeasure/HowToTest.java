/*
 * Robolectric tests for the how-to dialogs, the how-to page fragment and DraggableView. Each test
 * hosts them in a plain FragmentActivity built by host(), and show() commits a dialog fragment and
 * idles the main looper so the dialog exists before it is returned. The dialog test checks that
 * the do-not-show-again flag in PrefAccess is written only when the box is ticked and the dialog
 * closed. The drag test traces bounds through a plain drag and through a zoomed drag with a
 * background and a companion view.
 */
package com.velvarex.bakuchomeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.velvarex.bakuchomeasure.fragment.HowToCameraDialog;
import com.velvarex.bakuchomeasure.fragment.HowToDialog;
import com.velvarex.bakuchomeasure.fragment.HowToUseFragment;
import com.velvarex.bakuchomeasure.util.DraggableView;
import com.velvarex.bakuchomeasure.util.PrefAccess;
import com.velvarex.bakuchomeasure.util.ViewDraglListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Jobs 12 and 13: the how-to parts and DraggableView, checked on their own (see SCOPE). */
@RunWith(RobolectricTestRunner.class)
public class HowToTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private FragmentActivity host() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup() runs onCreate, so views inflated in the host get the
        // app's theme.
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    private Dialog show(DialogFragment fragment) {
        fragment.show(host().getSupportFragmentManager(), "howto");
        // fragment.show commits asynchronously; idling the looper runs the commit so getDialog()
        // is not null.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getDialog();
    }

    @Test
    public void dialogsSaveDoNotShowAgainOnlyWhenCheckedAndClosed() {
        Dialog dialog = show(new HowToDialog());
        dialog.findViewById(R.id.fragment_close).performClick();
        assertFalse(PrefAccess.loadState(app, PrefAccess.PrefKey.PREF_HOWTO_0));
        dialog = show(new HowToDialog());
        // Clicking the background toggles the tick image to check_01, yet the flag stays false
        // until close.
        dialog.findViewById(R.id.checkbox_bg).performClick();
        ImageView check = (ImageView) dialog.findViewById(R.id.check);
        assertEquals(R.drawable.check_01, shadowOf(check.getDrawable()).getCreatedFromResId());
        assertFalse(PrefAccess.loadState(app, PrefAccess.PrefKey.PREF_HOWTO_0));
        dialog.findViewById(R.id.fragment_close).performClick();
        assertTrue(PrefAccess.loadState(app, PrefAccess.PrefKey.PREF_HOWTO_0));

        dialog = show(new HowToCameraDialog());
        dialog.findViewById(R.id.fragment_close).performClick();
        assertFalse(PrefAccess.loadState(app, PrefAccess.PrefKey.PREF_HOWTO_2));
        // The camera dialog keeps its choice in a real CheckBox, so the test sets it directly.
        dialog = show(new HowToCameraDialog());
        ((CheckBox) dialog.findViewById(R.id.fragment_checkbox)).setChecked(true);
        dialog.findViewById(R.id.fragment_close).performClick();
        assertTrue(PrefAccess.loadState(app, PrefAccess.PrefKey.PREF_HOWTO_2));
        // The looper is idled before checking that closing left the dialog no longer showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void howToUseBannerOpensTheHowToPage() {
        FragmentActivity activity = host();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new HowToUseFragment()).commitNow();
        activity.findViewById(R.id.howto_banner).performClick();
        // The banner starts an ACTION_VIEW intent whose data is the howToUseFragment_url string.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.howToUseFragment_url), view.getDataString());
    }

    private static String bounds(View v) {
        return v.getLeft() + "," + v.getTop() + "," + v.getRight() + "," + v.getBottom();
    }

    @Test
    public void draggableViewFollowsTheFingerAndSpreadsItsCompanionsWhileZoomed() {
        FragmentActivity activity = host();
        DraggableView drag = new DraggableView(activity);
        drag.layout(100, 100, 200, 200);
        MeasureTest.touch(drag, MotionEvent.ACTION_DOWN, 150, 150);
        MeasureTest.touch(drag, MotionEvent.ACTION_MOVE, 160, 170);
        MeasureTest.touch(drag, MotionEvent.ACTION_UP, 160, 170);
        // A move of (+10, +20) from the down point shifts every edge by the same amount:
        // 100,100,200,200 becomes 110,120,210,220.
        assertEquals("110,120,210,220", bounds(drag));

        View background = new View(activity);
        background.layout(0, 0, 300, 300);
        View companion = new View(activity);
        companion.layout(250, 250, 270, 270);
        final List<String> calls = new ArrayList<>();
        drag.layout(100, 100, 200, 200);
        drag.setZoomRate(2);
        // Without a background too, release undoes the enlargement.
        MeasureTest.touch(drag, MotionEvent.ACTION_DOWN, 150, 150);
        // Zoom rate 2 with no background or companions still restores the original bounds on up.
        MeasureTest.touch(drag, MotionEvent.ACTION_UP, 150, 150);
        assertEquals("100,100,200,200", bounds(drag));
        drag.setBgView(background);
        drag.addOtherView(companion);
        drag.setDragListener(new ViewDraglListener() {
            public void onTouchDown() { calls.add("down"); }
            public void onTouchUp() { calls.add("up"); }
            public void onDrag() { calls.add("drag"); }
        });
        MeasureTest.touch(drag, MotionEvent.ACTION_DOWN, 150, 150);
        // On down the 100-wide view doubles about its centre (150,150): each edge moves out by 50.
        assertEquals("50,50,250,250", bounds(drag));
        // The background is scaled about the same centre: edge 0 becomes 150 - 2*150 = -150 and
        // edge 300 becomes 150 + 2*150 = 450.
        assertEquals("-150,-150,450,450", bounds(background));
        // The companion keeps its 20-pixel size, but its centre 260 moves to 150 + 2*110 = 370,
        // giving 360..380.
        assertEquals("360,360,380,380", bounds(companion));
        MeasureTest.touch(drag, MotionEvent.ACTION_MOVE, 160, 170);
        assertEquals("60,70,260,270", bounds(drag));
        MeasureTest.touch(drag, MotionEvent.ACTION_UP, 160, 170);
        assertEquals("0,0,300,300", bounds(background));
        assertEquals("250,250,270,270", bounds(companion));
        // On up the background and companion return to their old bounds, and the drag's (+10, +20)
        // is divided by the rate 2, leaving the view shifted by (+5, +10).
        assertEquals("105,110,205,210", bounds(drag));
        // One move gives one drag callback, between down and up.
        assertEquals("[down, drag, up]", calls.toString());
    }
}

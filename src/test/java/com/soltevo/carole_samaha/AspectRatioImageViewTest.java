/*
 * Checks how AspectRatioImageView sizes itself under Robolectric. Each view is built from an
 * attribute set and given a 200 by 100 bitmap, so its drawable always has a 2:1 width-to-height
 * ratio. Each test then measures the view with hand-made measure specs and reads back the measured
 * size.
 */
package com.soltevo.carole_samaha;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every view gets the same 200 by 100 bitmap, so each expected height below is half its
     * expected width.
     */
    private AspectRatioImageView view(Robolectric.AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int spec(int size, int mode) {
        return View.MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void heightFollowsTheWidthByTheDrawablesAspectRatio() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "1"));
        // With an exact width of 300 and a 2:1 drawable, the height works out to 300 / 2 = 150.
        // The AT_MOST 1000 height leaves room for that.
        view.measure(spec(300, View.MeasureSpec.EXACTLY), spec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothSidesFitInsideTheNamedAncestorsShare() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "3")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5"));
        // The ancestor carries the id that parentId names, and its layout params give it a fixed
        // width of 400. With widthRatio 0.5 the expected width is 400 × 0.5 = 200, and the 2:1
        // drawable gives 200 / 2 = 100 for the height.
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(android.R.id.content);
        ancestor.addView(view);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Both AT_MOST 1000 specs are larger than the ancestor's share, so the expected 200 by 100
        // comes from the ancestor and not from the specs.
        view.measure(spec(1000, View.MeasureSpec.AT_MOST), spec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}

/*
 * Robolectric measures AspectRatioImageView against a 2:1 drawable. The height should come from
 * the measured width, both with no ratio parent and with one that no ancestor has.
 */
package com.dornevel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  @Test
  public void theHeightFollowsTheWidthSetInTheLayoutAttributes() {
    // The view gets only aspectFollows="width", with no width ratio and no ratio parent.
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFollows, "width").build());
    ShapeDrawable image = new ShapeDrawable();
    image.setIntrinsicWidth(200);
    image.setIntrinsicHeight(100);
    view.setImageDrawable(image);

    // An exact width of 300 against a 200 by 100 drawable should give a height of 300 × 100 / 200
    // = 150, which lies under the 1000 AT_MOST limit.
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void aRatioParentThatNoAncestorHasLeavesTheSizeAlone() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The ratio parent names the recycler id, which the FrameLayout and the activity don't
    // contain.
    AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectFollows, "width").addAttribute(R.attr.widthRatio, "0.5")
        .addAttribute(R.attr.ratioParent, "@id/recycler").build());
    ShapeDrawable image = new ShapeDrawable();
    image.setIntrinsicWidth(200);
    image.setIntrinsicHeight(100);
    view.setImageDrawable(image);
    FrameLayout frame = new FrameLayout(activity);
    frame.addView(view);
    // The view is attached through a content view so that an ancestor search has a real parent
    // chain to walk.
    activity.setContentView(frame);

    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

    // A height of 150, the same as in the first test, shows that the missing ratio parent leaves
    // the plain image-ratio sizing alone.
    assertEquals(150, view.getMeasuredHeight());
  }
}

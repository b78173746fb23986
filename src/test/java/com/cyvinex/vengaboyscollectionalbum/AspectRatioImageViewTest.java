/*
 * Measures AspectRatioImageView the way a layout pass does, after putting it with a 200x100 bitmap
 * into a frame that is the content of a set-up Activity, and checks the measured sizes that each
 * attribute set yields. Every expected size follows the bitmap's 2:1 shape.
 */
package com.cyvinex.vengaboyscollectionalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/** The artwork view measured in a shown window, as a layout pass measures it. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
   /**
    * Built and set up so the view under test sits in a window that is shown, as it would during a
    * real layout pass.
    */
   private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

   private AspectRatioImageView shown(AttributeSetBuilder attrs)
   {
      AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
      // The 200x100 bitmap gives the 2:1 ratio that the assertions rely on: a width of 300 gives a
      // height of 300 × 100 / 200 = 150.
      view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
      FrameLayout frame = new FrameLayout(activity);
      frame.addView(view);
      activity.setContentView(frame);
      return view;
   }

   @Test
   public void ancestorIdNotInTheWindowLeavesTheSpecAsTheLimit()
   {
      // The parentViewId names an id that the frame holding the view doesn't contain. The test
      // expects the exact 300 width to stand, and the height to be 150 from the bitmap's ratio,
      // within the 500 AT_MOST bound.
      AspectRatioImageView view = shown(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width")
         .addAttribute(R.attr.parentViewId, "@id/tracks").addAttribute(R.attr.widthRatio, "0.5"));
      view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
      assertEquals(300, view.getMeasuredWidth());
      assertEquals(150, view.getMeasuredHeight());
   }

   @Test
   public void bothSidesInAListRowFollowTheWidth()
   {
      AspectRatioImageView view = shown(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height"));
      // An UNSPECIFIED height, as a list row passes, leaves nothing but the width to size from:
      // 300 wide gives 150 high.
      view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      assertEquals(300, view.getMeasuredWidth());
      assertEquals(150, view.getMeasuredHeight());
   }
}

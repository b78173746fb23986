/*
 * An ImageView that sizes itself to follow its drawable's width-to-height proportions, optionally
 * within a fraction of a chosen ancestor's size. The constructor reads the XML attributes once
 * into final fields. onMeasure takes the space offered by the measure specs minus padding, and may
 * shrink it to the ancestor's size times the configured ratios. Then, depending on which adjust
 * flags are set, it swaps one or both specs for EXACTLY specs derived from the drawable's
 * intrinsic size before delegating to ImageView.onMeasure.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
   /**
    * Set from bit 1 of the adjust attribute; with only this bit, the width spec is kept and the
    * height is derived from the available width.
    */
   private final boolean adjustWidth;
   /**
    * Set from bit 2 of the adjust attribute; with only this bit, the height spec is kept and the
    * width is derived from the available height.
    */
   private final boolean adjustHeight;
   /**
    * Id of the ancestor whose size caps the available space; -1 means none was given.
    */
   private final int parentViewId;
   /**
    * Fraction of the ancestor's width usable by this view; defaults to 1.0, as does heightRatio.
    */
   private final double widthRatio;
   private final double heightRatio;
   
   public AspectRatioImageView(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }
   
   @SuppressWarnings("boxing")
   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      
      // Option flags (1 = adjust width, 2 = adjust height)
      int optionFlags = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
      // The two bits are tested independently, so a value of 3 sets both flags and selects the
      // fit-inside branch of onMeasure.
      this.adjustWidth = (optionFlags & 1) == 1;
      this.adjustHeight = (optionFlags & 2) == 2;

      this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
      
      this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
      this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
      
      // All values are copied into fields first, because the TypedArray must not be read after it
      // is recycled.
      a.recycle();
   }

   @SuppressWarnings("null")
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
      
      int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
      
      int chromeWidth = this.getPaddingLeft() + this.getPaddingRight();
      int chromeHeight = this.getPaddingTop() + this.getPaddingBottom();
      
      // These are content-area bounds: padding is added back when the final specs are built.
      double maxAvailableWidth = MeasureSpec.getSize(widthMeasureSpec) - chromeWidth;
      double maxAvailableHeight = MeasureSpec.getSize(heightMeasureSpec) - chromeHeight;
           
      double parentViewMaxWidth = -1;
      double parentViewMaxHeight = -1;
      
      // The ancestor lookup is skipped when both ratios are 1.0, even if an id was configured.
      if((this.parentViewId != -1) && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
      {
         View parent = null;
         
         // Walk up the hierarchy to the ancestor with the configured id
         ViewParent vParent = this.getParent();
         // The walk stops at the root, whose parent (the window's) is not a View.
         while(vParent instanceof View)
         {
            View view = (View)vParent;
            if(view.getId() == this.parentViewId)
            {
               parent = view;
               break;
            }
            
            vParent = view.getParent();
         }
         if(parent != null)
         {
            ViewGroup.LayoutParams params = parent.getLayoutParams();

            if(params != null)
            {
               // Only an explicit pixel size is positive; MATCH_PARENT and WRAP_CONTENT are
               // negative and fall back to the measured width, which is 0 if the ancestor has not
               // been measured yet.
               parentViewMaxWidth = (params.width > 0) ? params.width : parent.getMeasuredWidth();
               parentViewMaxWidth *= this.widthRatio;
               
               parentViewMaxWidth -= chromeWidth;
      
               if(params.height > 0)
                  parentViewMaxHeight = params.height * this.heightRatio;
                  else
                  parentViewMaxHeight = parent.getMeasuredHeight() * this.heightRatio;

                  // Although indented under the else, this statement follows the whole if/else, so
                  // padding is subtracted in both cases.
                  parentViewMaxHeight -= chromeHeight; 
               
               // The ancestor bound replaces the spec bound only when it is positive and tighter;
               // a zero or negative result from an unmeasured ancestor is ignored.
               boolean limitWidth = (parentViewMaxWidth > 0) && (maxAvailableWidth > parentViewMaxWidth);
               boolean limitHeight = (parentViewMaxHeight > 0) && (maxAvailableHeight > parentViewMaxHeight);
      
               maxAvailableWidth = (limitWidth) ? parentViewMaxWidth : maxAvailableWidth;
               maxAvailableHeight = (limitHeight) ? parentViewMaxHeight : maxAvailableHeight;
            }
         }
      }
      
      Drawable imageDrawable = this.getDrawable();
      if (imageDrawable != null)
      {
         if(adjustWidth && adjustHeight)
         {
            double viewWidth = imageDrawable.getIntrinsicWidth();
            double viewHeight = imageDrawable.getIntrinsicHeight();
            
            if(viewWidth > 0 && viewHeight > 0)
            {
               // Each ratio is the scale that would fill one dimension, e.g. a 200x100 drawable in
               // 400x400 gives 2 and 4.
               double widthRatio = Math.abs(maxAvailableWidth / viewWidth);
               double heightRatio = Math.abs(maxAvailableHeight / viewHeight);
               // An unspecified height of 0 (a list row) sets no limit: the width decides.
               if(heightSpecMode == MeasureSpec.UNSPECIFIED && heightSpecSize == 0)
                  heightRatio = widthRatio;

               // The smaller scale keeps the image inside both bounds: in the example, 2 yields
               // 400x200 before padding.
               double desiredRatio = Math.min(widthRatio, heightRatio);
               
               double desiredWidth = viewWidth * desiredRatio;               
               // Adding 0.5 before the int cast rounds positive values to the nearest pixel rather
               // than truncating.
               desiredWidth += 0.5;
               desiredWidth += chromeWidth;
               
               double desiredHeight = viewHeight * desiredRatio;               
               desiredHeight += 0.5;
               desiredHeight += chromeHeight;
               
               widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)desiredWidth, MeasureSpec.EXACTLY);
               heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)desiredHeight, MeasureSpec.EXACTLY);
               
               // Call with the alternate dimensions
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);    
         }
         else if(adjustWidth)
         {
            double viewWidth = imageDrawable.getIntrinsicWidth();
            double viewHeight = imageDrawable.getIntrinsicHeight();

            if(viewWidth > 0)
            {
               double desiredWidth = maxAvailableWidth;               
               // For example, available width 300 and a 200x100 drawable give 300*100/200 = 150
               // pixels of content height.
               double desiredHeight = desiredWidth * viewHeight / viewWidth;

               desiredHeight += 0.5;
               
               heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)desiredHeight + chromeHeight, MeasureSpec.EXACTLY);

               // Call with the alternate dimensions
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);    
         }
         else if(adjustHeight)
         {
            double viewWidth = imageDrawable.getIntrinsicWidth();
            double viewHeight = imageDrawable.getIntrinsicHeight();

            if(viewHeight > 0)
            {
               double desiredHeight = maxAvailableHeight;               
               double desiredWidth = desiredHeight * viewWidth / viewHeight;
               
               desiredWidth += 0.5;
               
               widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)desiredWidth + chromeWidth, MeasureSpec.EXACTLY);

               // Call with the alternate dimensions
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);    
         }
         else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);    
      }
      else
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }
}

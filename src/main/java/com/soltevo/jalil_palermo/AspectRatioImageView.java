/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio. XML attributes
 * are read once into final fields; onMeasure takes the space left inside padding, may shrink it to
 * a fraction of a named ancestor's size, then passes exact width, height or both, derived from the
 * drawable, to ImageView's own measuring.
 */
package com.soltevo.jalil_palermo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final double widthRatio;
  private final double heightRatio;
  private final int targetViewId;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray typedArray = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);
    // Index 0 is a bit set: 0x1 turns on width adjustment and 0x2 height adjustment, so 3 turns on
    // both.
    adjustWidth = (typedArray.getInt(0, 0) & 0x1) == 0x1;
    adjustHeight = (typedArray.getInt(0, 0) & 0x2) == 0x2;
    // -1 names no ancestor and turns off the ancestor limit.
    targetViewId = typedArray.getResourceId(2, -1);
    widthRatio = typedArray.getFloat(3, 1);
    heightRatio = typedArray.getFloat(1, 1);
    typedArray.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int measureModeW = MeasureSpec.getMode(widthMeasureSpec);
    int measureModeH = MeasureSpec.getMode(heightMeasureSpec);

    int maxW = MeasureSpec.getSize(widthMeasureSpec);
    int maxH = MeasureSpec.getSize(heightMeasureSpec);

    // Padding is removed here and added back to every computed size, so ratios apply to the
    // content area only.
    double availableW = maxW - (getPaddingLeft() + getPaddingRight());
    double availableH = maxH - (getPaddingTop() + getPaddingBottom());

    double adjustedW = availableW;
    double adjustedH = availableH;

    // Limit the available size to a ratio of the size of the given ancestor view
    if (targetViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
      View v = null;
      // Walks up while parents are Views and stops at the first matching id; with no match the
      // sizes stay unchanged.
      for (ViewParent parent = getParent(); (v = (parent instanceof View) ? (View) parent : null) != null; parent = v.getParent()) {
        if (v.getId() == targetViewId) {
          ViewGroup.LayoutParams lp = v.getLayoutParams();
          if (lp != null) {
            // A positive fixed layout size wins over the ancestor's last measured size; widthRatio
            // 0.5 on a 1000 px ancestor with 20 px horizontal padding gives targetW 480.
            int w = ((lp.width > 0) ? lp.width : v.getMeasuredWidth());
            int h = ((lp.height > 0) ? lp.height : v.getMeasuredHeight());
            double targetW = widthRatio * w - (getPaddingLeft() + getPaddingRight());
            double targetH = heightRatio * h - (getPaddingTop() + getPaddingBottom());

            // The limit only shrinks: 600 available becomes 480, and a non-positive target is
            // ignored.
            if (targetW > 0 && availableW > targetW) {
              adjustedW = targetW;
            }
            if (targetH > 0 && availableH > targetH) {
              adjustedH = targetH;
            }
          }
          break;
        }
      }
    }

    Drawable drawable = this.getDrawable();
    if (drawable != null) {
      if (adjustWidth && adjustHeight) {
        double intrinsicW = drawable.getIntrinsicWidth();
        double intrinsicH = drawable.getIntrinsicHeight();

        if (intrinsicW > 0 && intrinsicH > 0) {
          // The smaller scale fits both limits: 400x300 of space and a 200x100 drawable give
          // min(2, 3) = 2, so 400x200 plus padding, and adding .5 before the int cast rounds to
          // the nearest pixel.
          double multiple = Math.min(
              Math.abs(adjustedW / intrinsicW),
              Math.abs(adjustedH / intrinsicH));
  
          int width = (int) (multiple * intrinsicW + .5) + (getPaddingLeft() + getPaddingRight());
          int height = (int) (multiple * intrinsicH + .5) + (getPaddingTop() + getPaddingBottom());
          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        double intrinsicW = drawable.getIntrinsicWidth();
        if (intrinsicW > 0) {
          // Keeps the parent's width spec and derives the height: 400 px wide with a 200x100
          // drawable gives 200 plus vertical padding.
          int height = (int) (adjustedW * drawable.getIntrinsicHeight() / intrinsicW + .5) + (getPaddingTop() + getPaddingBottom());
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        double intrinsicH = drawable.getIntrinsicHeight();
        if (intrinsicH > 0) {
          int width = (int) (adjustedH * drawable.getIntrinsicWidth() / intrinsicH + .5) + (getPaddingLeft() + getPaddingRight());
          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}

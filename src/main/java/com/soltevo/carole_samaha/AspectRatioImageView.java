/*
 * Sizes an ImageView so that its content box follows the drawable's intrinsic aspect ratio. It can
 * first cap the available size to a fraction of a chosen ancestor's size. The constructor reads
 * the XML attributes once into final fields. onMeasure then removes padding, applies the ancestor
 * cap, picks a branch from the adjust flags, and passes exact MeasureSpecs, with padding added
 * back, to ImageView.onMeasure. When there is no drawable, no adjust flag, or a non-positive
 * intrinsic size, the incoming specs pass through unchanged.
 */
package com.soltevo.carole_samaha;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final int parentId;
  /**
   * Fractions of the ancestor's width and height. Both default to 1, and the ancestor cap is
   * skipped while both stay 1.
   */
  private final double widthRatio;
  private final double heightRatio;
  private final boolean adjustWidth;
  private final boolean adjustHeight;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Attributes are resolved against the AspectRatioImageView styleable with defStyle as the
    // default style attribute, and arr is recycled only after every value has been read.
    TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // adjust is a bit flag: bit 1 adjusts width, bit 2 adjusts height, so 3 enables both.
    adjustWidth = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 1;
    adjustHeight = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 2;
    // No id means no ancestor was named, which disables the ratio cap below.
    parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
    heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
    arr.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int paddingH = getPaddingLeft() + getPaddingRight();
    int paddingV = getPaddingTop() + getPaddingBottom();
    // Spec sizes minus padding, so all of the ratio math below works on the content box rather
    // than on the whole view.
    double w = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
    double h = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

    // if widthRatio or heightRatio is set, use it first
    if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
      // Walks up from the direct parent and stops at the first ancestor whose id equals parentId;
      // if no ancestor matches, w and h keep their spec sizes.
      View parent = (View) getParent();
      while (parent != null) {
        if (parent.getId() == parentId) {
          ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
          if (layoutParams != null) {
            // A positive layout width is used before the measured width, because MATCH_PARENT and
            // WRAP_CONTENT are negative constants. For example, a 1000px ancestor with widthRatio
            // 0.5 and 20px of horizontal padding gives 1000*0.5-20=480.
            double calculatedWidth = (layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth())
              * widthRatio - paddingH;
            double calculatedHeight = (layoutParams.height > 0 ? layoutParams.height : parent.getMeasuredHeight())
              * heightRatio - paddingV;
            // The cap can only shrink the size: a non-positive result, such as an ancestor not yet
            // measured, or a result larger than the spec leaves the size as it was.
            if (calculatedWidth > 0.0 && w > calculatedWidth) w = calculatedWidth;
            if (calculatedHeight > 0.0 && h > calculatedHeight) h = calculatedHeight;
          }
          break;
        }
        parent = (View) parent.getParent();
      }
    }

    Drawable drawable = getDrawable();
    if (drawable != null) {
      if (adjustWidth && adjustHeight) {
        double iw = drawable.getIntrinsicWidth();
        double ih = drawable.getIntrinsicHeight();
        if (iw > 0.0 && ih > 0.0) {
          // The drawable is fitted inside the w by h box, so the smaller scale wins. For example,
          // a 200x100 drawable in a 300x300 box gets min(1.5, 3)=1.5 and becomes 300x150.
          double ratio = Math.min(Math.abs(w / iw), Math.abs(h / ih));
          w = ratio * iw;
          h = ratio * ih;
          // Each size is rounded to the nearest integer by adding 0.5 before the int cast, and
          // padding is added back so the spec covers the whole view.
          super.onMeasure(
            MeasureSpec.makeMeasureSpec((int) (0.5 + w) + paddingH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((int) (0.5 + h) + paddingV, MeasureSpec.EXACTLY)
          );
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        double iw = drawable.getIntrinsicWidth();
        if (iw > 0.0) {
          // Height is derived from the possibly capped w, while super still receives the original
          // width spec. For example, w=300 with a 200x100 drawable gives h=150.
          h = w * drawable.getIntrinsicHeight() / iw;
          super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec((int) (0.5 + h) + paddingV, MeasureSpec.EXACTLY)
          );
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        double ih = drawable.getIntrinsicHeight();
        if (ih > 0.0) {
          // Width is derived from the possibly capped h, for example h=150 with a 200x100 drawable
          // gives w=300, while the original height spec is kept.
          w = h * drawable.getIntrinsicWidth() / ih;
          super.onMeasure(
            MeasureSpec.makeMeasureSpec((int) (0.5 + w) + paddingH, MeasureSpec.EXACTLY),
            heightMeasureSpec
          );
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        // With neither adjust flag set, the ancestor cap computed above has no effect on the
        // measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}

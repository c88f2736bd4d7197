/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio, using settings read
 * once from styled attributes into final fields. onMeasure first may shrink the available space to
 * a fraction of a chosen ancestor's size. It then builds EXACTLY specs from the drawable's
 * proportions and passes them to ImageView.onMeasure. With neither flag set, no drawable, or a
 * non-positive intrinsic dimension, the incoming specs pass through unchanged.
 */
package com.alrozo.news.dubapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import unnamed.R;

public class AspectRatioImageView extends ImageView
{
    /**
     * True when bit 0x1 of the flags attribute is on; the height is then derived from the width.
     */
    private final boolean heightFromWidth;
    /**
     * True when bit 0x2 is on; the width is derived from the height, and with both bits the image
     * is fitted inside both bounds.
     */
    private final boolean widthFromHeight;
    /**
     * Resource id of the ancestor whose size caps this view, or -1 when the attribute is absent,
     * which turns the cap off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height allowed; both default to 1.0, and the cap is
     * only looked up when at least one differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context)
    {
        this(context, null);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attr)
    {
        this(context, attr, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attr, int defStyle)
    {
        super(context, attr, defStyle);
 
        // Attributes are read by index into the styleable array: 0 flags, 1 height ratio, 2
        // ancestor id, 3 width ratio; the array is recycled once all are read.
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.AspectRatioImageView, defStyle, 0);
        heightFromWidth = (a.getInt(0, 0) & 1) == 1; // = 2^0 => 0x1
        widthFromHeight = (a.getInt(0, 0) & 2) == 2; // = 2^1 => 0x2
        parentId = a.getResourceId(2, -1);
        widthRatio = (double) a.getFloat(3, 1.0f);
        heightRatio = (double) a.getFloat(1, 1.0f);
        a.recycle();
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Space left for the image content; this goes negative when the spec size is below the
        // padding, e.g. size 0 with 10 px of padding gives -10.
        double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        /* If the caller specified an ancestor and we want bounded width/height we
         * limit the view to a fraction of that ancestor's width and/or height
         */
        if ((parentId != -1)
            && ((widthRatio != 1.0) || (heightRatio != 1.0)))
        {
            // Walks up the parent chain to the nearest ancestor with parentId; the loop ends when
            // parent becomes null, either after a match or when the next parent is not a View.
            View parent = (View) getParent();
            
            while (parent != null)
            {
                if (parent.getId() == parentId)
                {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null)
                    {
                        // A positive layout width counts as fixed; MATCH_PARENT, WRAP_CONTENT and
                        // 0 fall back to the ancestor's last measured width.
                        double parentW = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
                        double parentH = lp.height > 0 ? lp.height : parent.getMeasuredHeight();
                        
                        // Example: a 1000 px wide ancestor, widthRatio 0.5 and 20 px of padding
                        // give a 480 px cap on the content width.
                        parentW = parentW * widthRatio - paddingWidth;
                        parentH = parentH  * heightRatio - paddingHeight;
                        
                        // A non-positive cap is ignored, and the target is only ever lowered,
                        // never raised.
                        if (parentW > 0.0)
                        	if (targetWidth > parentW) targetWidth = parentW;
                        if (parentH > 0.0)
                        	if (targetHeight > parentH) targetHeight = parentH;
                    }
                    parent = null;
                }
                else
                {
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }
        
        Drawable d = getDrawable();
        
        if (d != null)
        {
            if (heightFromWidth && widthFromHeight)
            {
                double natural_w = d.getIntrinsicWidth();
                double natural_h = d.getIntrinsicHeight();
                
                if ((natural_w > 0) && (natural_h > 0))
                {
                    // Scale based on the minimum possible ratio to fit in available space
                    double ratio = Math.min(
                            Math.abs(targetWidth/natural_w),
                            Math.abs(targetHeight/natural_h));
                    natural_w *= ratio;
                    natural_h *= ratio;
                                
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec ((int) (natural_w + .5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec ((int) (natural_h + .5) + paddingHeight, MeasureSpec.EXACTLY));
                }
                else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (heightFromWidth)
            {
                double natural_width = d.getIntrinsicWidth();
                
                if (natural_width > 0)
                {
                	double at_width = targetWidth;
                    // Example: target width 400 with a 200x100 drawable gives 200.5, truncated to
                    // 200 before padding; the width spec is passed on unchanged.
                    double scaled_h = at_width * d.getIntrinsicHeight() / natural_width + .5;
                    
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec ((int) scaled_h + paddingHeight, MeasureSpec.EXACTLY));
                }
                else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (widthFromHeight)
            {
                double natural_height = d.getIntrinsicHeight();
                
                if (natural_height > 0)
                {
                	double at_height = targetHeight;
                    // Mirror of the case above with the axes swapped; the height spec keeps its
                    // incoming mode and size.
                    double scaled_w = at_height * d.getIntrinsicWidth() / natural_height + .5;

                    super.onMeasure(MeasureSpec.makeMeasureSpec ((int) scaled_w + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

/*
 * A LinearLayout that takes its slide duration from XML attributes, loads a slide-out animation,
 * and has a listener that sets the panel to GONE once an animation ends. SavedState carries a
 * visibility value through a Parcel so it can be restored later.
 */
package com.alrozo.news.dubapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	/**
	 * Stays at 300 unless the layout sets the first SlidingPanel styleable attribute.
	 */
	private int slideDuration = 300;
	private boolean hidden = false;
	private Animation slideAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// The TypedArray must be read before recycle() returns it to the pool, because reading it
		// afterwards is invalid.
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		slideDuration = styledAttributes.getInt(0, 300);
		styledAttributes.recycle();
		
		slideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out);
	}
	
	/**
	 * Holds the superclass view state plus visibility. writeToParcel writes visibility after the
	 * super state, and the Parcel constructor reads it back in that same order, so the two must
	 * stay matched.
	 */
	static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel source) {
            super(source);
            visibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibility);
        }

        /**
         * The Parcelable machinery rebuilds SavedState instances from a Parcel through this
         * CREATOR.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
	
	// Hides the panel once the animation has finished
	Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener()
	{
		@Override
		public final void onAnimationEnd(Animation animation)
		{
			// GONE rather than INVISIBLE, so the slid-out panel also stops taking space in the
			// layout.
			setVisibility(GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public final void onAnimationStart(Animation animation)
		{
		}
	};
}

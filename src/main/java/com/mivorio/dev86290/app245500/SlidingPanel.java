/*
 * A LinearLayout that pins itself to the bottom of a RelativeLayout parent and shows or hides
 * itself, optionally with a slide. The slide length comes from a styled attribute read once at
 * construction, and a fade animation is loaded from resources at the same time. setOpen changes
 * the isOpen flag and picks one of three paths: open, close with an animation, or close by going
 * GONE at once. When closing with an animation, the view stays visible and animationListener is
 * attached to the slide instead.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout 
{
	private int	duration = 300;
	private boolean isOpen = false;
	private Animation fadeAnimation = null;

	Animation.AnimationListener animationListener = new PanelAnimationListener(this);
	
    public SlidingPanel(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 ms when the layout gives no panelAnimationDuration.
        duration = a.getInt(R.styleable.SlidingPanel_panelAnimationDuration, 300);
        a.recycle();
        
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
    
    public final boolean isOpen()
    {
    	return isOpen;
    }
    
    public final void setOpen(boolean bVisible, boolean animate)
    {
    	if (bVisible != isOpen)
    	{
    		Rect rect = new Rect();
    		// True when some part of the panel is on screen; a hidden panel is not animated when
    		// it closes.
    		boolean bViewVis = getLocalVisibleRect(rect);
    		
    		TranslateAnimation animation = null;
    		// Passing true makes every child share the interpolator set below, so the fade and the
    		// slide ease the same way.
    		AnimationSet animationSet = new AnimationSet(true);

            isOpen = bVisible;
            if (isOpen)
            {
    			// These layout params assume the parent is a RelativeLayout; they span its width
    			// and sit at its bottom edge.
    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    			setLayoutParams(params);
    			
            	setVisibility(VISIBLE);
            	
            	if (animate)
            		animation = new TranslateAnimation(0, 0, getHeight(), 0);
            }
            else
            {
            	// Slides down by the panel's own height and also fades; the fade is added only on
            	// this path.
            	if (animate && bViewVis)
            	{
            		animation = new TranslateAnimation(0, 0, 0, getHeight());
            		animation.setAnimationListener(animationListener);
            		animationSet.addAnimation(fadeAnimation);
            	}
            	else
            		this.setVisibility(GONE);
            }
                    		
    		// animation stays null when animate is false, so the set's duration and interpolator
    		// are applied only when something will run.
    		if (animate && animation != null)
    		{
    			animationSet.addAnimation(animation);	
    			animationSet.setDuration(duration);
    			animationSet.setInterpolator(new AccelerateInterpolator(1.0f));

    			startAnimation(animationSet);
    		}
    	}
    }
}

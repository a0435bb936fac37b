/*
 * An ImageView that fits its bitmap into the view through an image matrix and keeps the numbers
 * needed for zooming and panning. Touch and pinch events go to TouchListener and ScaleListener,
 * both given this view. The image size is recorded whenever a bitmap, a bitmap drawable or a
 * resource is set. onMeasure then rebuilds the matrix to fit and centre the image and resets zoom
 * to 1.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView 
{
	float viewWidth, viewHeight, offsetX, offsetY, contentWidth, contentHeight, minX, minY, imageWidth, imageHeight;
	Matrix matrix = new Matrix();
	int touchMode = 0;
	PointF lastTouch = new PointF(), startTouch = new PointF();
	float minZoom = 1, maxZoom = 3, zoom = 1;
	
	ScaleGestureDetector scaleDetector;
	Context context;
	float[] matrixValues;
	
	public TouchImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		super.setClickable(true);
		this.context = context;
		
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
		// Placeholder matrix; onMeasure replaces it with setScale before anything is drawn.
		matrix.setTranslate(1, 1);
		matrixValues = new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
		
		setOnTouchListener(new TouchListener(this));
	}

	@Override
	public boolean canScrollHorizontally(int direction) 
	{
		matrix.getValues(matrixValues);
		// Uses the absolute translation. For example, with viewWidth 400, contentWidth 400, zoom 2
		// (scaled width 800), x 200 and direction 1, 199 > 0 and 599 < 800, so the result is true.
		float x = Math.abs(matrixValues[Matrix.MTRANS_X]);
		float scaledImageWidth = Math.round(contentWidth * zoom);
		
	    if (scaledImageWidth < viewWidth) 
	      return false;
	    else if (x - direction <= 0) 
	        return false;
	    else if ((x + viewWidth) - direction >= scaledImageWidth) 
	        return false;
	  
	    return true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		float scale;
		float scaleX = viewWidth / imageWidth;
		float scaleY = viewHeight / imageHeight;
		// The smaller ratio fits the whole image. For example, a 400x800 view and a 200x100 image
		// give scaleX 2 and scaleY 8, so the scale is 2.
		scale = Math.min(scaleX, scaleY);
		matrix.setScale(scale, scale);
		setImageMatrix(matrix);
		zoom = 1;
		
		// The spare space is split evenly on both sides. In the example, offsetY = (800 - 200) / 2
		// = 300 and offsetX = 0.
		offsetY = viewHeight - (imageHeight * scale);
		offsetX = viewWidth - (imageWidth * scale);
		offsetY /= 2;
		offsetX /= 2;
		
		matrix.postTranslate(offsetX, offsetY);
	  
		//determine how much the coordinates can vary
		contentWidth = viewWidth - offsetX * 2;
		contentHeight = viewHeight - offsetY * 2;
	    
	    // Because zoom was just reset to 1, this reduces to -2 * offset. In the example, minX is 0
	    // and minY is -600.
	    minX = ((viewWidth * zoom) - viewWidth) - (2 * offsetX * zoom);
	    minY = ((viewHeight * zoom) - viewHeight) - (2 * offsetY * zoom);
	    
	    setImageMatrix(matrix);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) 
	{
		super.setImageBitmap(bm);
		
		// A null bitmap keeps the previous dimensions.
		if (bm != null)
		{
			imageWidth = bm.getWidth();
			imageHeight = bm.getHeight();
		}
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) 
	{
		super.setImageDrawable(drawable);
		
		// Drawables that are not bitmaps leave imageWidth and imageHeight unchanged.
		if (drawable instanceof BitmapDrawable)
		{
			BitmapDrawable bd = (BitmapDrawable)drawable;			
			if (bd.getBitmap() != null)
			{
				imageWidth = bd.getBitmap().getWidth();
				imageHeight = bd.getBitmap().getHeight();
			}	
		}
	}
	
	@Override
	public void setImageResource(int resId) 
	{
		setMaxZoom(3f);	// reset the maximum zoom before loading a resource image
		super.setImageResource(resId);
		// Routes the loaded drawable through the override above so its bitmap size is recorded.
		setImageDrawable(getDrawable());
	}
	
	public void setMaxZoom(float x) { maxZoom = x; }
}

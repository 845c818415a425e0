/*
 * Previews the pen size as one centred dot whose diameter is the width given to setStrokeWidth.
 * The paint is made in onSizeChanged with default settings.
 */
package com.brivovio.supernotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SizePreview extends View {
	private Paint paint;
	private int paintWidth= 3;
	private int height;
	private int width;
	
	public SizePreview(Context context) {
		super(context);
	}
	
	public SizePreview(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		height= h;
		width= w;
		
		paint= new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		// Widths of 1 or less draw a single point, since a circle that small would barely show.
		if(paintWidth > 1)
			canvas.drawCircle(width/2, height/2, paintWidth/2.0f, paint);
		else
			canvas.drawPoint(width/2, height/2, paint);
	}
	
	public void setStrokeWidth(int size){
		paintWidth= size;
		invalidate();
	}
}

/*
 * A touch drawing pad that records each stroke as a PathData holding the pen colour, style and
 * width in force when the finger went down, then repaints every stroke in order over a background
 * colour or image. Touch events grow the current stroke's Path. onDraw replays the list on its own
 * layer, and strokes of colour 0 erase. Undo and redo move the last stroke between paths and
 * pathsRedo. setStyle switches between pen and eraser, keeping the pen colour in notEraserColor.
 */
package com.brivovio.supernotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawPadView extends View {
	/**
	 * Style codes for setStyle; any other value leaves the style as it is and only reapplies it to
	 * the paint.
	 */
	public final static int STROKE= 1;
	public final static int FILL= 2;
	public final static int ERASER= 3;
	
	private int backgroundColor= Color.WHITE;
	/**
	 * Pen colour kept while the eraser is on; 0 means nothing is kept.
	 */
	private int notEraserColor= 0;
	private static final PorterDuffXfermode CLEAR= new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	
	private Bitmap cacheBitmap;
	private Bitmap backgroundBitmap;
    
    private Paint paint;
    private Path path;
    private Point point;
    /**
     * Static, so style and width are shared by every DrawPadView and reset by each init.
     */
    private static Style paintStyle;
    private static int paintWidth= 3;
    private int paintColor;
    private int width;
    private int height;
    private float pX;
    private float pY;

    /**
     * Strokes in drawing order; pathsRedo holds undone strokes, the latest undo last.
     */
    private ArrayList<PathData> paths= new ArrayList<PathData>();
    private ArrayList<PathData> pathsRedo= new ArrayList<PathData>();
    
    private Paint bitmapPaint;
    
	public DrawPadView(Context context){
		super(context);
		init();
	}

	public DrawPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		height= h;
		width= w;
		
		// Replaced with a new bitmap at each size change; onDraw draws it above the strokes.
		cacheBitmap= Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
	
	private void init(){
		paint= new Paint(Paint.ANTI_ALIAS_FLAG);
		path= new Path();
		bitmapPaint= new Paint();
		
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setDither(true);
		
		paintColor= Color.BLACK;
		paint.setColor(paintColor);
		
		paintStyle= Paint.Style.STROKE;
		paint.setStyle(paintStyle);
		
		paintWidth= 3;
		paint.setStrokeWidth(paintWidth);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch(e.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Starting a stroke drops the redo history, so redo works only straight after undo.
			pathsRedo.clear();
			path= new Path();
			point= new Point((int)e.getX(), (int)e.getY());
			// The entry is listed before it has any points; the same Path keeps growing as moves
			// arrive, and the Point starts at the touch-down spot.
			PathData fp= new PathData(paintColor, paintStyle, paintWidth, path, point);
			paths.add(fp);
			path.reset();
			path.moveTo(e.getX(), e.getY());
			pX= e.getX();
			pY= e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx= Math.abs(e.getX() - pX);
            float dy= Math.abs(e.getY() - pY);
            if(dx >= 0 || dy >= 0) {
            	// Curves toward the midpoint of the previous and current points, using the
            	// previous point as control; previous (10,10) and current (20,30) give end point
            	// (15,20).
            	path.quadTo(pX, pY, (e.getX() + pX) / 2, (e.getY() + pY) / 2);
            	pX= e.getX();
            	pY= e.getY();
            }
            break;
		case MotionEvent.ACTION_UP:
			// Ends with a straight line from the last midpoint to the lift point, where the end
			// dot is also moved.
			path.lineTo(e.getX(), e.getY());
			point.set((int)e.getX(), (int)e.getY());
			break;
		}
		invalidate();
		
		// Returning true from the down event keeps the move and up events coming to this view.
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		// Matched by the final restore; the saveLayer below is matched by the first restore, which
		// merges the strokes onto the background.
		canvas.save();
		
		if(backgroundBitmap!= null)
			canvas.drawBitmap(backgroundBitmap, null, new RectF(0, 0, width, height), bitmapPaint);
		else
			canvas.drawColor(backgroundColor);
		
		// The shared paint is reset for each stroke because every stroke keeps its own colour,
		// style and width. The strokes lie on a layer of their own, so the eraser's strokes, which
		// have colour 0, clear only the drawing and leave the background.
		canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
		for(PathData fp : paths){
			paint.setColor(fp.color);
			paint.setXfermode(fp.color== 0 ? CLEAR : null);
			paint.setStyle(fp.paintStyle);
			paint.setStrokeWidth(fp.strokeWidth);
			canvas.drawPath(fp.path, paint);
			// mark the end point so single taps leave a dot
			if(fp.paintStyle== Paint.Style.STROKE){
				// From KitKat the round cap makes drawPoint a dot of the stroke width; before that
				// a filled circle of radius (width-2)/2 is drawn, so width 10 gives radius 4.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					canvas.drawPoint(fp.point.x, fp.point.y, paint);
				else{
					paint.setStyle(Style.FILL);
					canvas.drawCircle(fp.point.x, fp.point.y, (fp.strokeWidth-2)/2.0f, paint);
					paint.setStyle(Style.STROKE);
				}
			}
		}
		canvas.restore();
		
		canvas.drawBitmap(cacheBitmap, 0, 0, bitmapPaint);
		canvas.restore();
	}
	
	/**
	 * Affects only strokes started later, since each stroke copies paintColor at touch down.
	 */
	public void setColor(int color){
		paintColor= color;
		paint.setColor(paintColor);
	}
	public void setPaintWidth(int width){
		paintWidth= width;
		paint.setStrokeWidth(paintWidth);
	}
	public void setStyle(int style){
		switch(style){
		case STROKE:
			paintStyle= Style.STROKE;
			if(notEraserColor!= 0){
				paintColor= notEraserColor;
				notEraserColor= 0;
			}
			break;
		case FILL:
			paintStyle= Style.FILL;
			if(notEraserColor!= 0){
				paintColor= notEraserColor;
				notEraserColor= 0;
			}
			break;
		case ERASER:
			// the eraser draws with colour 0, which onDraw clears with; the pen colour is kept for later,
			// and choosing the eraser again keeps the one already kept
			paintStyle= Style.STROKE;
			if(notEraserColor== 0)
				notEraserColor= paintColor;
			paintColor= 0;
			break;
		}
		
		paint.setStyle(paintStyle);
	}
	
	/**
	 * Empties both lists, so cleared strokes cannot be brought back by undo or redo.
	 */
	public void clearScreen(){
		backgroundBitmap= null;
		backgroundColor= Color.WHITE;
		paths.clear();
		pathsRedo.clear();
		invalidate();
	}
	
	/**
	 * Returns the number of strokes left, so 0 means nothing more to undo.
	 */
	public int undo(){
		if(!paths.isEmpty()){
			pathsRedo.add(paths.get(paths.size()-1));
			paths.remove(paths.size()-1);
			invalidate();
		}
		
		return paths.size();
	}
	public int redo(){
		if(!pathsRedo.isEmpty()){
			paths.add(pathsRedo.get(pathsRedo.size()-1));
			pathsRedo.remove(pathsRedo.get(pathsRedo.size()-1));
			invalidate();
		}
		
		// Returns how many undone strokes remain to redo.
		return pathsRedo.size();
	}
	
	public void load(Bitmap selectedImage){
		// onDraw stretches the image to the view's full width and height; the colour is not drawn
		// while an image is set.
		backgroundBitmap= selectedImage;
		backgroundColor= Color.WHITE;
		invalidate();
	}

	@Override
	public void setBackgroundColor(int color){
		backgroundColor= color;
		backgroundBitmap= null;
		invalidate();
	}
	
	public ArrayList<PathData> getPaths(){
		// Returns the live list, not a copy, so changes made by the caller appear on the next
		// redraw.
		return this.paths;
	}
	public void setPaths(ArrayList<PathData> currentPaths){
		// No invalidate here; the new list is shown at the next redraw.
		this.paths= currentPaths;
	}
	public ArrayList<PathData> getPathsRedo(){
		return this.pathsRedo;
	}
	public void setPathsRedo(ArrayList<PathData> currentPathsRedo){
		this.pathsRedo= currentPathsRedo;
	}
	public int getPathsSize(){
		return this.paths.size();
	}
}

/*
 * Draws a horizontal progress bar whose filled part is a pentagon with an arrow tip. The bar is
 * filled with diagonal stripes that scroll while animating, and a label is drawn right-aligned on
 * top. setProgress and size changes mark the clipped stripe bitmap for rebuilding on the next
 * onDraw. Each onDraw repaints the stripes into that bitmap, shifted by offset, then copies the
 * bitmap to the canvas and draws the label. start and pause drive a Handler loop that advances
 * offset every DELAY ms and redraws; the bar starts paused, so nothing moves until start is
 * called.
 */
package com.lanrilin.lanrilin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class CustomBar extends View {
	public static final long DELAY = 20;
	
	private Handler handler;
	private float progress = 0.0f;
	
	private int bgColor;
	private int lineColor;
	
	private Path clipPath;
	private Bitmap linesBitmap;
	private Canvas linesCanvas;
	private Paint linePaint;
	private Paint textPaint;
	/**
	 * Horizontal stripe shift in pixels, kept in 0..lineWidth-1. Shifting every stripe by a full
	 * lineWidth gives the same picture, so wrapping at lineWidth makes the scroll seamless.
	 */
	private int offset;
	private int lineWidth;
	private int lineStrokeWidth;
	/**
	 * Set by setProgress so the next onDraw rebuilds the clip path and bitmap for the new filled
	 * width.
	 */
	private boolean invalidated;
	private Point[] clipPoints;
	
	private String label = "";
	private Rect textB;
	private int textSize;
	private int textPadding;
	
	public static final int LINE_WIDTH = 28;
	public static final int LINE_STROKE_WIDTH = 14;
	public static final int TEXT_SIZE = 24;
	public static final int TEXT_PADDING = 5;
	
	private Runnable anim = new Runnable() {

		@Override
		public void run() {
			offset = offset + 1;
			// Example: with lineWidth 56 px, offset runs 0..55, and one full cycle takes 56 × 20 =
			// 1120 ms.
			offset = offset % lineWidth;
			invalidate();
			// Reposts only while running; pause also removes any pending post, so the loop stops.
			if (!paused) {
				handler.postDelayed(this, DELAY);
			}
			
		}
	};
	private boolean paused;

	public CustomBar(Context context) {
		super(context, null);
		init();
	}

	public CustomBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyle);
		init();
	}

	public CustomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
		invalidated = true;
	}
	
	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}
	
	public void start() {
		// The guard keeps a second call from starting a second post chain, which would advance
		// offset twice per frame.
		if (paused) {
			paused = false;
			anim.run();
		}
	}
	
	public void pause() {
		paused = true;
		handler.removeCallbacks(anim);
	}
	
	private void init() {
		handler = new Handler();
		bgColor = getResources().getColor(R.color.orangeLight);
		lineColor = getResources().getColor(R.color.orangeDark);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Sizes are given in dp and converted to pixels; at density 2, for example, the 14 dp
		// stroke becomes 28 px.
		lineStrokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINE_STROKE_WIDTH, dm);
		lineWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINE_WIDTH, dm);
		textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE, dm);
		textPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_PADDING, dm);
		linePaint = new Paint();
		linePaint.setColor(lineColor); 
		linePaint.setStrokeWidth(lineStrokeWidth);
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
		textPaint.setFakeBoldText(true);
		textB = new Rect();
		clipPoints = new Point[] {
				new Point(0, 0), 
				new Point(0, 0), 
				new Point(0, 0), 
				new Point(0, 0),
				new Point(0, 0)};
		paused = true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A null clipPath forces onDraw to rebuild the clip path and bitmap at the new size.
		clipPath = null;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private int progressWidth() {
		// progress is a fraction of the padded width: 0.5 on a 400 px padded width fills 200 px,
		// and the cast truncates.
		return (int)(paddedWidth() * progress);
	}
	
	private int paddedWidth() {
		return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
	}
	
	private int left() {
		return getPaddingLeft();
	}
	
	@Override
	public void onDraw(Canvas canvas) {	
		int visualStart = left();
		int visualEnd = visualStart + progressWidth();
		// Stripes begin one lineWidth left of the bar plus offset, so the left edge stays covered
		// as offset grows. end reaches well past the arrow tip so the tip is covered too.
		int start = visualStart - lineWidth + offset;
		int end = visualEnd + lineWidth * 2 + lineStrokeWidth * 2 + offset;
		int height = getMeasuredHeight();

		if (invalidated||clipPath == null || linesCanvas == null) {
			clipPoints[0].set(visualStart, getPaddingTop());
			clipPoints[1].set(visualEnd, getPaddingTop());
			// The arrow tip sits lineWidth/3 past the filled end at mid-height. The path starts at
			// the last point (bottom-left), visits points 0..3, then closes.
			clipPoints[2].set(visualEnd + lineWidth/3, height/2);
			clipPoints[3].set(visualEnd, height - getPaddingBottom());
			clipPoints[4].set(visualStart, height - getPaddingBottom());
			clipPath = new Path();
			clipPath.moveTo(clipPoints[clipPoints.length - 1].x, clipPoints[clipPoints.length - 1].y);
			for (int j = 0; j < clipPoints.length - 1; j++) {
				clipPath.lineTo(clipPoints[j].x, clipPoints[j].y);
			}
			clipPath.close();
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			// The bitmap spans the whole canvas but is clipped to the path, so only the bar shape
			// receives colour and the rest stays transparent.
			linesBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), conf);
			linesCanvas = new Canvas(linesBitmap);
			linesCanvas.clipPath(clipPath);
			invalidated = false;
		}
		
		// drawColor erases the previous frame's stripes inside the clip.
		linesCanvas.drawColor(bgColor);
		for (int x = start; x <= end; x = x + lineWidth) {
			// Each stripe rises one lineWidth to the right and overshoots the top and bottom by
			// lineWidth/2, so its ends fall outside the view.
			linesCanvas.drawLine(x, lineWidth/2 + height, x + lineWidth, 0 - lineWidth/2, linePaint);
		}
		
		canvas.drawBitmap(linesBitmap, 0, 0, null);
		
		textPaint.getTextBounds(label, 0, label.length(), textB);
		// The label is right-aligned inside the right padding plus textPadding. Its baseline at
		// height/2 plus half the text-bounds height centres it vertically.
		canvas.drawText(label,
				this.getMeasuredWidth() - this.getPaddingRight() - textB.width() - textPadding, height/2 + textB.height()/2,
				textPaint);
	}
}

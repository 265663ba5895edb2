/*
 * Draws a two-dial tilt indicator: the left dial follows the side tilt and the right dial the
 * front tilt. Each dial shows a green wedge for the accepted range and an arrow bitmap rotated to
 * the current angle. setTarget, setTolerance and setState only store values and invalidate, so
 * onDraw repaints from the stored fields. onSizeChanged derives the arrow scale, arrow half-sizes
 * and text size from the view size, and onDraw builds every dial radius from those, so they stay
 * zero until the first size change.
 */
package app.tilt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import jr.ttr.free.R;

public final class TiltIndicatorView extends View {
    private Paint labelRightPaint;
    private Paint labelPaint; // left-aligned label at the top left edge
    
    /**
     * Current tilt angles in degrees; onDraw rotates the left arrow by sideTilt and the right
     * arrow by frontTilt.
     */
    private double frontTilt;
    private double sideTilt;
    /**
     * frontOn and sideOn turn the matching rim green; active chooses between drawing wedges and
     * arrows or only the labelRemoveFromPocket text.
     */
    private boolean frontOn;
    private boolean sideOn;
    private boolean active;
    
    /**
     * Wedge centers and half-widths in degrees: targetY and tolY belong to the left dial, targetX
     * and tolX to the right dial.
     */
    private float targetX;
    private float tolX;
    private float targetY;
    private float tolY;

    private String labelFrontBack;
    private String labelLeftRight;
    private String labelRemoveFromPocket;
  
    private Bitmap arrowLeft;
    private Bitmap arrowRight;
  	/**
  	 * Factor from bitmap pixels to view pixels, set in onSizeChanged; onDraw scales the canvas by
  	 * it and divides its coordinates by it so positions stay in view pixels.
  	 */
  	private float arrowScale;

    /**
     * Half of each scaled bitmap in view pixels; the half-height sets the dial radius and the left
     * half-width sets the text size.
     */
    private int leftArrowHalfWidth;
    private int leftArrowHalfHeight;
    
    private int rightArrowHalfWidth;
    private int rightArrowHalfHeight;
    
    private int textSize;

    private Paint centerTextPaint;
    private Paint arrowPaint;
    
    private Paint greenFillPaint;
    private Paint redFillPaint;
    private Paint greenStrokePaint;
    private Paint redStrokePaint;
	/**
	 * Rim width in pixels: 3dp converted through the display density and truncated, e.g. 6 at a
	 * density of 2.
	 */
	private int strokeWidth;
    
    public TiltIndicatorView(Context context) {
        
        super(context);

        this.labelRemoveFromPocket = getResources().getString(R.string.lblRemoveFromPocket);
        this.labelLeftRight = getResources().getString(R.string.lblLR);
        this.labelFrontBack = getResources().getString(R.string.lblFB);

        this.arrowLeft = BitmapFactory.decodeResource(getResources(), R.drawable.ttr_arrow);
        this.arrowRight = BitmapFactory.decodeResource(getResources(), R.drawable.ttr_arrow);

        this.labelPaint = new Paint(); // text label
        this.labelPaint.setColor(Color.WHITE);
        this.labelPaint.setAntiAlias(true);
        this.labelRightPaint = new Paint(); // text label
        this.labelRightPaint.setColor(Color.WHITE);
        this.labelRightPaint.setAntiAlias(true);
        this.labelRightPaint.setTextAlign(Paint.Align.RIGHT);
        
        this.centerTextPaint = new Paint(); // text label
        this.centerTextPaint.setColor(Color.WHITE);
        this.centerTextPaint.setAntiAlias(true);
        this.centerTextPaint.setTextAlign(Paint.Align.CENTER);
        
        this.arrowPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
        
        this.greenFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.greenFillPaint.setColor(Color.GREEN);
        this.redFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.redFillPaint.setColor(Color.RED);
        // Alpha 100 of 255 makes the dial background translucent red, while the green wedge drawn
        // over it stays opaque.
        this.redFillPaint.setAlpha(100);  
        
        //determine border width from given dimension
        this.strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());

        this.greenStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.greenStrokePaint.setColor(Color.GREEN);
        this.greenStrokePaint.setStrokeWidth(this.strokeWidth);
        this.greenStrokePaint.setStyle(Paint.Style.STROKE);

        this.redStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.redStrokePaint.setColor(Color.RED);
        this.redStrokePaint.setStrokeWidth(this.strokeWidth);
        this.redStrokePaint.setStyle(Paint.Style.STROKE);

    }

    /**
     * x centers the right dial's wedge and y the left dial's; the repaint happens on a later
     * frame, not inside this call.
     */
    public final void setTarget(double x, double y) {
        this.targetX = (float)x;
        this.targetY = (float)y;
        // Angles are in degrees, the unit Canvas.drawArc expects.
        invalidate();
     }
    
    /**
     * Replaces the whole displayed state at once and schedules one redraw.
     */
    public final void setState(double frontTilt,
            double sideTilt,
            boolean frontOn,
            boolean sideOn,
            boolean active) {

        this.frontTilt = frontTilt;
        this.sideTilt = sideTilt;
        this.frontOn = frontOn;
        this.sideOn = sideOn;
        this.active = active;
        invalidate();
    }

    /**
     * Each tolerance is the half-width of its wedge, so a tolerance of 7 draws a 14-degree wedge.
     */
    public final void setTolerance(double x, double y) {
        this.tolX = (float)x;
        this.tolY = (float)y;
        invalidate();
    }
    
    @Override
    public final void onDraw(Canvas canvas) {
    
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        // Dial centers sit at a quarter and three quarters of the width on the vertical middle; a
        // 1000x400 view gives (250,200) and (750,200).
        int w = getWidth();
        int h = getHeight();

        //just divide everything by arrowScale to get it right
               
        int centerLeft = w/4;
        int coordCenterX = w/2;
        int centerRight = w * 3 / 4;
        int centerY = h / 2;

        // The dial radius is 1.2 times the scaled arrow half-height so the arrow fits inside; the
        // rim radius adds two stroke widths so the rim clears the dial.
        float circleWidth = this.leftArrowHalfHeight * 1.2f;
        float circleWidth2 = this.rightArrowHalfHeight * 1.2f;

        float circleWidth3 = this.strokeWidth * 2 + circleWidth;
        float circleWidth4 = this.strokeWidth * 2 + circleWidth2;
        
        // The Arc bounds use the dial radius for the wedges; the Dot bounds use the rim radius for
        // the combined outline.
        RectF leftArc = new RectF(centerLeft - circleWidth, centerY - circleWidth, centerLeft + circleWidth, centerY + circleWidth);

        RectF rightArc = new RectF(centerRight - circleWidth2, centerY - circleWidth2, centerRight + circleWidth2, centerY + circleWidth2);
        
        RectF leftDot = new RectF(centerLeft - circleWidth3, centerY - circleWidth3, centerLeft + circleWidth3, centerY + circleWidth3);
        
        RectF rightDot = new RectF(centerRight - circleWidth4, centerY - circleWidth4, centerRight + circleWidth4, centerY + circleWidth4);

        canvas.drawCircle(centerLeft, centerY, circleWidth, this.redFillPaint);
        canvas.drawCircle(centerRight, centerY, circleWidth, this.redFillPaint);
        
        // With both axes in range and active, the rims merge into one capsule: a left half-circle
        // swept clockwise from the bottom through the left to the top, a right half-circle from
        // the top through the right to the bottom, and two lines joining their tops and bottoms.
        if (this.frontOn && this.sideOn && this.active) {  
        	
        	canvas.drawArc(leftDot, 90.0f ,180, false, this.greenStrokePaint);
        	
        	
        	canvas.drawArc(rightDot, 270.0f ,180, false, this.greenStrokePaint);
        	
        	canvas.drawLine(centerLeft, leftDot.top, centerRight, leftDot.top, this.greenStrokePaint);
        	canvas.drawLine(centerLeft, leftDot.bottom, centerRight, leftDot.bottom, this.greenStrokePaint);
        	
        	// Adding a third of the text size to the baseline roughly centers the text on centerY.
        	canvas.drawText("OK!", coordCenterX, centerY + this.textSize / 3, this.centerTextPaint);
        } else {
	    	//draw side rim
	    	canvas.drawCircle(centerLeft, centerY, circleWidth3, (this.sideOn && this.active) ? this.greenStrokePaint : this.redStrokePaint);
	    	//draw front rim
	    	canvas.drawCircle(centerRight, centerY, circleWidth3, (this.frontOn && this.active) ? this.greenStrokePaint : this.redStrokePaint);  
        }
        
        
        //draw angle indicators
        if (this.active) {
        	// Canvas angles run clockwise from 3 o'clock, so the target is negated to run
        	// counter-clockwise; targetY 90 with tolY 7 starts at -97 and sweeps 14, a wedge from
        	// -97 to -83 centered straight up.
        	canvas.drawArc(leftArc, -this.targetY-this.tolY , this.tolY * 2, true, this.greenFillPaint);
        	
        	canvas.drawArc(rightArc, -this.targetX - this.tolX, this.tolX * 2, true, this.greenFillPaint);
        	//draw left icon
        	canvas.save();
        	canvas.scale(this.arrowScale, this.arrowScale);
        	// The rotation is zero at a tilt of 90 and turns one degree counter-clockwise per
        	// extra degree, matching the wedge direction. Pivot and bitmap position are divided by
        	// arrowScale because the canvas is already scaled, so the scaled bitmap lands centered
        	// on the dial center.
        	canvas.rotate((float) (-this.sideTilt + 90), centerLeft*(1.0f/this.arrowScale), centerY*(1.0f/this.arrowScale));
        	if (paddingLeft != 0) canvas.translate(paddingLeft, 0);
        	if (paddingTop != 0) canvas.translate(0, paddingTop);
        	canvas.drawBitmap(this.arrowLeft, (centerLeft - this.leftArrowHalfWidth)*(1.0f/this.arrowScale), (centerY - this.leftArrowHalfHeight)*(1.0f/this.arrowScale) , this.arrowPaint);
        	// restore drops this arrow's scale and rotation so the right arrow starts from the
        	// unmodified canvas.
        	canvas.restore();
        	//draw right icon
        	canvas.save();
        	canvas.scale(this.arrowScale, this.arrowScale);
        	canvas.rotate((float) (-this.frontTilt + 90), centerRight*(1.0f/this.arrowScale), centerY*(1.0f/this.arrowScale));
        	if (paddingLeft != 0) canvas.translate(paddingLeft, 0);
        	if (paddingTop != 0) canvas.translate(0, paddingTop);
        	canvas.drawBitmap(this.arrowRight, (centerRight - this.rightArrowHalfWidth)*(1.0f/this.arrowScale), (centerY - this.rightArrowHalfHeight)*(1.0f/this.arrowScale) , this.arrowPaint);
        	canvas.restore();
           
         } else {
        	canvas.drawText(this.labelRemoveFromPocket, coordCenterX, centerY + this.textSize / 3, this.centerTextPaint);
        	
        }

        //draw label
        canvas.drawText(this.labelFrontBack, 5, this.textSize, this.labelPaint);
        // Both labels sit on a baseline one text size below the top, inset 5 pixels from the left
        // and right edges.
        canvas.drawText(this.labelLeftRight, getWidth()-5, this.textSize, this.labelRightPaint);
    }

    /**
     * Recomputes every size that onDraw reads whenever the view size changes.
     */
    @Override
    protected final void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        
        // determine arrow image scale factor
        float wf = this.arrowLeft.getHeight();
        float hf = this.arrowLeft.getHeight();
        this.arrowScale = 1f;

        // A zero-height bitmap keeps the scale at 1 and skips both divisions.
        if (wf > 0) {
            // The scale is the smaller of two fits for the bitmap height: a fifth of the width
            // (width/2/2.5) or two thirds of the height. For 1000x400 and a 100-pixel-tall bitmap
            // that is min(2.0, 2.67) = 2, a 100-pixel half-height and a 120-pixel dial radius.
            float desiredHeightFraction = getWidth()/2f/2.5f;

            wf = desiredHeightFraction / wf;
            desiredHeightFraction = getHeight()/1.5f;
            hf = desiredHeightFraction / hf;

            this.arrowScale = wf < hf ? wf : hf;
       }
        
        
       // Half-sizes are truncated to whole pixels.
       this.leftArrowHalfWidth = (int)(this.arrowLeft.getWidth() * this.arrowScale / 2.0);
       this.leftArrowHalfHeight = (int)(this.arrowLeft.getHeight() * this.arrowScale / 2.0);
       
       this.rightArrowHalfWidth = (int)(this.arrowRight.getWidth() * this.arrowScale / 2.0);
       this.rightArrowHalfHeight = (int)(this.arrowRight.getHeight() * this.arrowScale / 2.0);
        
        
        // Text is 80 percent of the scaled left arrow half-width, e.g. 80 pixels for a half-width
        // of 100, shared by all three text paints.
        this.textSize = (int) (this.leftArrowHalfWidth * 0.8f);
        this.labelPaint.setTextSize(this.textSize);
        this.labelRightPaint.setTextSize(this.textSize);
        this.centerTextPaint.setTextSize(this.textSize);
    }
}

package customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import tracking.solutions.framework.R;

final class CircularNumericPicker extends View {
    // angle where the first step is positioned. 270 = 12 o'clock
    private int mStartAngle = 270;

    // The angle between each step.
    private int mAngleIncrement = 10;

    // The value that is currently selected.
    private int mSelectedValue = 0;

    // The highest value that can be selected.
    private int maximunLimit = 99;

    // The total number of steps. 36 when mAngleIncrement is 10°
    private int mTotalSteps = 360 / mAngleIncrement;

    // Offset in degrees added to the start angle of the empty circle.
    private int mStepThumbTickness = 2;

    // The color of the empty circle.
    private Paint mEmptyCircleColor = new Paint();

    // The color of the seekBar slider.
    private Paint mThumbColor = new Paint();

    // The color of the selected circle.
    private Paint mSelectedCircleColor = new Paint();

    // Text formatting.
    private TextPaint mTextStyle = new TextPaint();

    // The color drawn over a button while it is pressed.
    private Paint mButtonPushedColor = new Paint();

    // Use Formatter to specify how values will be presented.
    private Formatter mFormatter;

    // The center of the view.
    private int mCenterX;
    private int mCenterY;

    // width of the view, widely used to make the view scale on screen changes.
    private int mWidth;
    private int mHeight;

    // How many times the seekBar has done a round trip around the circle
    private int mRoundTrips = 0;

    // RectF for outer, inner and buttons circle.
    private RectF mOuterCircle;
    private RectF mInnerCircle;
    private RectF mButtonCircle;

    // The diameter in pixels of the circle that this view is drawing and it's
    // used to know how much the text size should be and how big the increase/decrease
    // buttons are.
    private int mDiameter;

    // Pad to the view
    private static final int INSETS = 6;

    // Path reused for drawing the circle and the arc
    private final Path mPath = new Path();

    // Listeners
    private View.OnClickListener incrementListener;
    private View.OnClickListener decrementListener;

    private boolean mIsIncreasePushed;
    private boolean mIsDecreasePushed;

    private String TAG = CircularNumericPicker.class.getName();
    private boolean touchFlag = false;

    /**
     * A callback that formats labels.
     */
    public interface Formatter {
        String format(int value);
    }

    public CircularNumericPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // Set all default properties for each Paint object
            mEmptyCircleColor.setColor(Color.GREEN);
            mEmptyCircleColor.setAntiAlias(true);

            mSelectedCircleColor.setColor(Color.RED);
            mSelectedCircleColor.setAntiAlias(true);

            mThumbColor.setColor(Color.WHITE);
            mThumbColor.setAntiAlias(true);

            mTextStyle.setSubpixelText(true);
            mTextStyle.setAntiAlias(true);
            mTextStyle.setColor(Color.BLACK);
            mTextStyle.setTextAlign(Paint.Align.CENTER);

            int grayColor = 115;
            int alphaColor = 102;
            mButtonPushedColor.setColor(Color.argb(alphaColor, grayColor, grayColor, grayColor));
            mButtonPushedColor.setAntiAlias(true);

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.numberpicker);

            // Load the maximun limit
            maximunLimit = a.getInt(R.styleable.numberpicker_maximunLimit, 99);
            a.recycle();
        }catch (Exception ex){
            Log.e("Error - onDraw - CircularNumericPicker", ex.getMessage());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);

            // Refreshes on any changes to the width and height.
            if (getWidth() != mWidth || getHeight() != mHeight) {
                mWidth = getWidth();
                mHeight =getHeight();

                mCenterX = mWidth / 2;
                mCenterY = mHeight / 2;

                // Uses the smaller side so the ring fits both ways, minus INSETS on each edge; a
                // 300x210 view gives 210 - 12 = 198.
                mDiameter = Math.min(mWidth, mHeight) - INSETS * 2;
                // The ring is a fifteenth of the diameter, so 198 gives 13 pixels; the inner and
                // button rectangles shrink by one and two ring widths.
                int circleWidth = mDiameter / 15;

                int xpad = (mWidth - mDiameter) / 2;
                int ypad = (mHeight - mDiameter) / 2;

                mOuterCircle = new RectF(xpad, ypad, xpad + mDiameter, ypad + mDiameter);
                mInnerCircle = new RectF(xpad + circleWidth, ypad + circleWidth, xpad + circleWidth + mDiameter - circleWidth * 2, ypad + circleWidth + mDiameter - circleWidth * 2);
                mButtonCircle = new RectF(xpad + circleWidth * 2, ypad + circleWidth * 2, xpad + circleWidth * 2 + mDiameter - circleWidth * 4, ypad + circleWidth * 2 + mDiameter - circleWidth * 4);

                mTextStyle.setTextSize(mDiameter * 0.1f);
            }

            drawCircularSeekBar(canvas);
            drawTextAndButtons(canvas);
        }catch (Exception ex){
            Log.e("Error - onDraw - CircularNumericPicker", ex.getMessage());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean HandleOnTouch = false;
        try {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Reset the values on each touch
            mIsIncreasePushed = false;
            mIsDecreasePushed = false;

            // The (0, 0) coordinates are at the top left.
            x = mCenterX - x;
            y = mCenterY - y;

            int distance = x * x + y * y;
            // Squared so it compares against the squared distance with no square root; the touch
            // area is 80% of the diameter, radius 0.4 * mDiameter.
            float square = mDiameter * 0.80f / 2.0f;
            square *= square;

            // x was flipped to center minus touch, so a negative x means the touch lies right of
            // the center.
            boolean isRightSide = (x < 0) ? true : false;

            // If the touch occurs inside the inner circle, it is considered as a button click.
            if (!this.touchFlag) {
                this.touchFlag = true;
                Log.d(TAG, "onTouchEvent() called");
                // Before the first draw there is no geometry; the touch is consumed and the value
                // stays the same, and the flag is cleared for the next touch.
                if (mOuterCircle == null) { this.touchFlag = false; return true; }

                if (distance < square) {
                    // Only ACTION_DOWN changes the value, so one press steps once however long it
                    // is held.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isRightSide) {
                            mIsIncreasePushed = true;
                            increaseStep(1);
                        } else {
                            mIsDecreasePushed = true;
                            decreaseStep(1);
                        }
                    }
                    postInvalidate();
                    this.touchFlag = false;
                    HandleOnTouch = true;
                } else {
                    this.touchFlag = false;
                }
            }

            // A move only marks the half under the finger as pressed for the highlight; it never
            // changes the value.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (isRightSide) {
                    mIsIncreasePushed = true;
                } else {
                    mIsDecreasePushed = true;
                }
                postInvalidate();
            }
        } catch (Exception ex) {
            Log.e("Error - onTouchEvent - CircularNumericPicker", ex.getMessage());
        }

        // False for touches outside the button area and for the move-only path, so later events of
        // that gesture may not come back here.
        return HandleOnTouch;
    }


    /**
     * Register the listener that will be called when the increase button is pushed.
     *
     * @param newIncrementListener  The increment listener
     */
    public void setOnIncrementListener(View.OnClickListener newIncrementListener) {
        incrementListener = newIncrementListener;
    }

    /**
     * Register the listener that will be called when the decrease button is pushed.
     *
     * @param newDecrementListener The decrement listener
     */
    public void setOnDecrementListener(View.OnClickListener newDecrementListener) {
        decrementListener = newDecrementListener;
    }

    // Limit the width to 2.3 inches and the height to 70% of the width
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, "onMeasure() called");
        try {
            int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);

            // The cap is 2.3 inches in pixels from densityDpi; at 320 dpi that is 736 pixels.
            viewWidth = Math.min(viewWidth, (int)(2.3f * metrics.densityDpi));
            // Height follows the capped width, so at 736 pixels wide it is at most 515.
            viewHeight = Math.min(viewHeight, (int)(viewWidth * 0.70f));

            setMeasuredDimension(viewWidth, viewHeight);
        }catch (Exception ex){
            Log.e("Error - onMeasure - CircularNumericPicker", ex.getMessage());
        }
    }


    /**
     * Set the empty circle color. Defaults to GREEN.
     */
    public void setEmptyCircleColor(int rgb) {
        try {
            mEmptyCircleColor.setColor(rgb);
        }catch (Exception ex){
            Log.e("Error - setEmptyCircleColor - CircularNumericPicker", ex.getMessage());
        }
    }

    /**
     * Set the selected circle color. Defaults to RED
     */
    public void setSelectedCircleColor(int rgb) {
        try {
            mSelectedCircleColor.setColor(rgb);
        }catch (Exception ex){
            Log.e("Error - setSelectedCircleColor - CircularNumericPicker", ex.getMessage());
        }
    }

    /**
     * Set the seek bar thums color. Defaults to WHITE
     */
    public void setSeekBarThumsColor(int rgb) {
        try {
            mThumbColor.setColor(rgb);
        }catch (Exception ex){
            Log.e("Error - setSeekBarThumsColor - CircularNumericPicker", ex.getMessage());
        }
    }

    /**
     * Set the color when the button is pushed. Defaults to GRAY
     */
    public void setButtonPushedColor(int rgb) {
        try {
            mButtonPushedColor.setColor(rgb);
        }catch (Exception ex){
            Log.e("Error - setButtonPushedColor - CircularNumericPicker", ex.getMessage());
        }
    }

    private void drawCircularSeekBar(Canvas canvas) {
        try {
            int startAngle = mStartAngle;
            // The gradient radius is mCenterY, the same radius drawCircle uses, so the gradient
            // fills the background disc.
            RadialGradient shader = new RadialGradient(mCenterX, mCenterY, mCenterY, 0xF4F4F4F2, 0xD7D7D7D7, Shader.TileMode.REPEAT);

            Paint paint = new Paint();
            paint.setDither(true);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // The outer circle.
            drawCircle(canvas, paint);

            // The whole empty circle.
            drawArc(canvas, startAngle + mStepThumbTickness, 360, mEmptyCircleColor);
        } catch (Exception ex) {
            Log.e("Error - drawCircularSeekBar - CircularNumericPicker", ex.getMessage());
        }
    }

    private String formatValue(int value) {
        return mFormatter != null? mFormatter.format(value) : String.valueOf(value);
    }

    private void drawTextAndButtons(Canvas canvas) {
        Log.d(TAG, "drawClockTextAndButtons() called");
        try {
            if (mIsIncreasePushed) {
                // Android angles run clockwise from 3 o'clock, so 270 for 180 degrees covers the
                // right half, the increase side.
                canvas.drawArc(mButtonCircle, 270, 180, true, mButtonPushedColor);
            }

            if (mIsDecreasePushed) {
                // 90 for 180 degrees covers the left half, the decrease side.
                canvas.drawArc(mButtonCircle, 90, 180, true, mButtonPushedColor);
            }

            // Sets the text inside the time picker
            String text = formatValue(mSelectedValue);

            // The layout width is a fixed 450 pixels and does not scale with mDiameter.
            StaticLayout layout = new StaticLayout(text, mTextStyle, 450, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            canvas.save();
            // The text sits above the buttons at 30% of the diameter above the center.
            canvas.translate(mCenterX, mCenterY - mDiameter * 0.30f);
            layout.draw(canvas);
            canvas.restore();

            // The button that is used to decrease the value.
            Paint buttonColor = mIsDecreasePushed ? mThumbColor : mEmptyCircleColor;
            // A single horizontal bar forms the minus sign on the left.
            canvas.drawRect(mCenterX - (mDiameter * 0.32f), mCenterY - (mDiameter * 0.01f), mCenterX - (mDiameter * 0.22f), mCenterY + (mDiameter * 0.01f), buttonColor);

            // The button that is used to increase the value.
            buttonColor = mIsIncreasePushed ? mThumbColor : mEmptyCircleColor;
            canvas.drawRect(mCenterX + (mDiameter * 0.22f), mCenterY - (mDiameter * 0.01f), mCenterX + (mDiameter * 0.32f), mCenterY + (mDiameter * 0.01f), buttonColor);
            // A vertical bar over the horizontal one forms the plus sign on the right.
            canvas.drawRect(mCenterX + (mDiameter * 0.26f), mCenterY - (mDiameter * 0.05f), mCenterX + (mDiameter * 0.28f), mCenterY + (mDiameter * 0.05f), buttonColor);
        }catch (Exception ex){
            Log.e("Error - drawTextAndButtons - CircularNumericPicker", ex.getMessage());
        }
    }

    private void drawArc(Canvas canvas, int startAngle, int sweep, Paint paint) {
        Log.d(TAG, "drawArc() called");
        // A zero or negative sweep draws nothing and leaves mPath untouched.
        if (sweep <= 0) {
            return;
        }
        try {
            mPath.reset();
            mPath.arcTo(mOuterCircle, startAngle, sweep);
            // Going back along the inner circle with a negative sweep closes the band into a ring
            // segment.
            mPath.arcTo(mInnerCircle, startAngle + sweep, -sweep);

            mPath.close();
            canvas.drawPath(mPath, paint);
        }catch (Exception ex){
            Log.e("Error - drawArc - CircularNumericPicker", ex.getMessage());
        }
    }

    private void drawCircle(Canvas canvas, Paint paint) {
        try {
            mPath.reset();
            mPath.addCircle(mCenterX, mCenterY, mCenterY, Path.Direction.CCW);
            mPath.close();
            canvas.drawPath(mPath, paint);
        }catch (Exception ex){
            Log.e("Error - drawCircle - CircularNumericPicker", ex.getMessage());
        }
    }

    /**
     * Return the sweep angle (in degrees) for a particular step.
     *
     * @param step The step to convert to sweep angle
     * @return sweep angle in compass degrees in the range [0,360>
     */
    public int getSweepAngleForStep(int step) {
        // Steps wrap every mTotalSteps, so step 37 with 36 steps gives 10 degrees; a negative step
        // stays negative under Java %.
        int currenStep = step % mTotalSteps;
        // this will return a number between 0-360 always..
        return currenStep * mAngleIncrement;
    }

    /**
     * Return the step number for a particular sweep angle
     *
     * @param sweepAngle sweep angle to convert for
     * @return the corresponding step number to the sweep angle
     */
    public int getStepForSweepAngle(int sweepAngle) {
        // an angle of 0-9 is step 0, an angle of 10-19 is step 1
        return sweepAngle / mAngleIncrement;
    }

    /**
     * When the seekBar has completed a roundtrip.
     *
     * @return number of times a roundtrip around the circle has been completed
     */
    public int getRoundTrips() {
        return mRoundTrips;
    }

    /**
     * Reset the selected value and the round trips.
     */
    public void setValueArray(double[] receiveValues) {
        try {
            mSelectedValue = 0;
            mRoundTrips = 0;
            postInvalidate();
        }catch (Exception ex){
            Log.e("Error - setValueArray - CircularNumericPicker", ex.getMessage());
        }
    }

    /**
     * Set the selected value.
     */
    public void setSelectedValue(int value) {
        // No check against zero or maximunLimit is made here.
        mSelectedValue = value;
        postInvalidate();
    }

    /**
     * @return the currently selected value
     */
    public int getSelectedValue() {
        return mSelectedValue;
    }

    /**
     * @param formatter A Formatter to format your text.
     */
    public void setFormatter(Formatter formatter) {
        if (formatter == mFormatter) return;
        mFormatter = formatter;
        postInvalidate();
    }

    public void increaseStep(int stepAmount) {
        // if the steps amount is negative, we refuse to do anything.
        if (stepAmount < 0) {
            return;
        }
        try {
            int nextValue = mSelectedValue + stepAmount;
            // Steps past the limit are dropped instead of clamped, and the listener is not called.
            if (nextValue <= maximunLimit) {
                mSelectedValue = nextValue;
                if (this.incrementListener != null)
                    this.incrementListener.onClick(this);
            }
            postInvalidate();
        }catch (Exception ex){
            Log.e("Error - increaseStep - CircularNumericPicker", ex.getMessage());
        }
    }

    public void setButtonChangeInterval(int milliseconds) {
        //Do nothing
    }

    public void decreaseStep(int stepAmount) {
        try {
            int nextValue = mSelectedValue - stepAmount;
            // Clamp at zero; the listener is only notified when the value stays in range
            if (nextValue < 0) {
                nextValue = 0;
            } else if (this.decrementListener != null) {
                // Stored first, as increaseStep does, so the listener reads the new value.
                mSelectedValue = nextValue;
                this.decrementListener.onClick(this);
            }
            mSelectedValue = nextValue;
            postInvalidate();
        }catch (Exception ex){
            Log.e("Error - decreaseStep - CircularNumericPicker", ex.getMessage());
        }
    }

    /**
     * Converts angles in android.graphics degrees to compass 0-360 degrees
     *
     * @param graphicAngle Input angle in android.graphics system: clockwise from [3 o'clock) {0-360}
     * @return corresponding angle in the same plane, same direction, starting at 12 o'clock and rounded to step of 10
     */
    public int convertToSweepAngle (int graphicAngle) {
        try {
            // Shifts the origin to mStartAngle; with 270, an angle of 0 at 3 o'clock becomes 90.
            int angle = graphicAngle + 360 - mStartAngle;
            angle = roundToNearest(angle);
            // if rounded angle is greater than 360, it has made 0 to 360 full circle
            if (angle > 360) {
                angle -= 360;
            }
            Log.d(TAG, "Converting from angle: " + graphicAngle + " to sweepAngle: " + angle);
            return angle;
        }catch (Exception ex){
            Log.e("Error - convertToSweepAngle - CircularNumericPicker", ex.getMessage());
            return 0;
        }
    }

    private int roundToNearest(int angle) {
        // 4 rounds to 0, 7 rounds to 10
        angle = (angle+mAngleIncrement/2)/mAngleIncrement*mAngleIncrement;
        return angle;
    }
}

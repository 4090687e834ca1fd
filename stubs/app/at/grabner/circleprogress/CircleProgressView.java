// Stand-in for the Circle-Progress-View library (at.grabner.circleprogress), which no registry
// here serves: only what the app uses, a value from 0 to 100 drawn as an arc with the number.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private static final float MAX_VALUE = 100f;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircle = new RectF();
    private float mValue;

    /**
     * In this stub the colours are fixed and no XML attributes are read, unlike the library, which
     * styles the bar and text from its own attributes.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setColor(0x332196F3);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setColor(0xFF2196F3);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(0xFF2196F3);
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        mValue = Math.max(0f, Math.min(MAX_VALUE, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        mRimPaint.setStrokeWidth(stroke);
        mBarPaint.setStrokeWidth(stroke);
        mTextPaint.setTextSize(size / 4f);

        float left = (getWidth() - size) / 2f + stroke;
        float top = (getHeight() - size) / 2f + stroke;
        mCircle.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
        canvas.drawArc(mCircle, 0, 360, false, mRimPaint);
        canvas.drawArc(mCircle, -90, 360 * mValue / MAX_VALUE, false, mBarPaint);

        float baseline = mCircle.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(Math.round(mValue) + "%", mCircle.centerX(), baseline, mTextPaint);
    }
}

/*
 * Renders a fixed-length PIN entry as a centred row of square boxes over a transparent, cursorless
 * EditText, showing each typed character either as centred text or as a filled dot. XML attributes
 * are read once at construction, and the paints are built from them. The row is laid out again
 * whenever the view is resized. Each draw pass first paints every box in normal colours. It then
 * repaints the box for each typed character, and the next empty box, with the focus paints, and
 * draws the characters on top. A registered listener receives the text each time a change leaves
 * it exactly at the maximum length.
 */
package net.belrerix.pki.crypto.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import net.belrerix.pki.crypto.service.R;

@SuppressLint("AppCompatCustomView")
public class PasswordEditText extends EditText {

    //输入密码框的高度
    private int boxHeight = 40;
    //密码数量
    private int maxLength = 6;
    /**
     * Stroke width of the border rectangles, and also the inset of each fill rectangle from its
     * box edges.
     */
    private int lineWidth = 1;
    //线的颜色
    private int lineColor = Color.WHITE;
    //方框填充颜色
    private int stokesColor = Color.WHITE;
    /**
     * Fill colour for boxes that hold a character and for the next box to be filled.
     */
    private int focusStokeColor = Color.WHITE;
    private int focusLineColor = Color.WHITE;
    //文字颜色
    private int textColor = Color.WHITE;
    //文字大小
    private int textSize = 64;
    //密码长度
    private int textLength = 0;
    //是否绘制矩形，默认为填充
    private boolean drawLine = false;
    //绘制时的起始位置
    private int startX;
    /**
     * Only one of textPaint and circlePaint is created, chosen by drawCircle; onDraw branches on
     * the same flag, so the other paint is never used.
     */
    private Paint textPaint;
    private Paint borderPaint;
    private Paint circlePaint;
    private Paint boxFillPaint;
    private Paint focusBorderPaint;
    private Paint focusFillPaint;
    //方框间距
    private int spaceWidth = 0;
    //是否以圆点代替文字显示
    private boolean drawCircle = false;
    //密码圆点的大小
    private int circleRadius = 10;
    //圆点的颜色
    private int circleColor = Color.WHITE;

    /**
     * Both constructors take an AttributeSet and read the styled attributes before any drawing,
     * because the paints depend on those values.
     */
    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Must run after the attribute fields are set, since each paint copies the current colour,
     * width and size values.
     */
    private void initPaints() {
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStrokeWidth(lineWidth);
        borderPaint.setColor(lineColor);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);

        boxFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxFillPaint.setAntiAlias(true);
        boxFillPaint.setStyle(Paint.Style.FILL);
        boxFillPaint.setColor(stokesColor);

        focusBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusBorderPaint.setStrokeWidth(lineWidth);
        focusBorderPaint.setColor(focusLineColor);
        focusBorderPaint.setAntiAlias(true);
        focusBorderPaint.setStyle(Paint.Style.STROKE);

        focusFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusFillPaint.setAntiAlias(true);
        focusFillPaint.setStyle(Paint.Style.FILL);
        focusFillPaint.setColor(focusStokeColor);

        if (!drawCircle) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(textSize);
            textPaint.setColor(textColor);
        } else {
            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setAntiAlias(true);
            circlePaint.setStrokeWidth(2);
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(circleColor);
        }
    }

    /**
     * Each default passed to the TypedArray getters is the field's initial value, so any attribute
     * missing from XML keeps its built-in default.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PasswordEditText);
        if (a != null) {
            boxHeight = a.getDimensionPixelSize(R.styleable.PasswordEditText_height, boxHeight);
            maxLength = a.getInt(R.styleable.PasswordEditText_count, maxLength);
            lineWidth = a.getDimensionPixelSize(R.styleable.PasswordEditText_lineWidth, lineWidth);
            lineColor = a.getColor(R.styleable.PasswordEditText_lineColor, lineColor);
            focusLineColor = a.getColor(R.styleable.PasswordEditText_focusLineColor, focusLineColor);
            focusStokeColor = a.getColor(R.styleable.PasswordEditText_focusStokeColor, focusStokeColor);
            stokesColor = a.getColor(R.styleable.PasswordEditText_stokesColor, stokesColor);
            textColor = a.getColor(R.styleable.PasswordEditText_textColor, textColor);
            spaceWidth = a.getDimensionPixelSize(R.styleable.PasswordEditText_spaceWidth, spaceWidth);
            textSize = a.getDimensionPixelSize(R.styleable.PasswordEditText_textSize, textSize);
            //是否绘制圆点
            drawCircle = a.getBoolean(R.styleable.PasswordEditText_isDrawCircle, drawCircle);
            //是否绘制边框线
            drawLine = a.getBoolean(R.styleable.PasswordEditText_isDrawLine, drawLine);
            //圆半径
            circleRadius = a.getDimensionPixelSize(R.styleable.PasswordEditText_circleRadius, circleRadius);
            //圆点的颜色
            circleColor = a.getColor(R.styleable.PasswordEditText_circleColor, circleColor);

            a.recycle();
        }
        setBackgroundColor(Color.TRANSPARENT);
        setCursorVisible(false);
        // Caps input at maxLength, so at most maxLength characters, and hence boxes, are ever
        // filled.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        initPaints();
    }

    private void drawCircles(Canvas canvas) {
        char[] charArr = this.getText().toString().toCharArray();
        for (int i = 0; i < charArr.length; i++) {
            drawBox(canvas, i);
            // Dot centre is the box's left edge plus half a box: with startX 25, boxHeight 50,
            // spaceWidth 10 and i 2, x = 25 + 100 + 20 + 25 = 170 and y = 25.
            canvas.drawCircle(
                    startX + boxHeight * i + spaceWidth * i + boxHeight / 2,
                    boxHeight / 2,
                    circleRadius,
                    circlePaint);
        }
    }

    /**
     * Paints one box in the focus colours; the outline is drawn only when drawLine is set, while
     * the fill inset by lineWidth is always drawn.
     */
    private void drawBox(Canvas canvas, int index) {
        // When textLength equals maxLength there is no next box to highlight, so an index past the
        // last box draws nothing.
        if (index > maxLength - 1) {
            return;
        }
        if (drawLine) {
            canvas.drawRect(
                    startX + boxHeight * index + spaceWidth * index,
                    1,
                    startX + boxHeight * index + spaceWidth * index + boxHeight,
                    boxHeight,
                    focusBorderPaint);
        }
        canvas.drawRect(
                startX + boxHeight * index + spaceWidth * index + lineWidth,
                lineWidth + 1,
                startX + boxHeight * index + index * spaceWidth + boxHeight - lineWidth,
                (boxHeight - lineWidth),
                focusFillPaint);
    }

    private void drawText(Canvas canvas) {
        char[] charArr = this.getText().toString().toCharArray();
        for (int i = 0; i < charArr.length; i++) {
            drawBox(canvas, i);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // Centres the glyphs vertically by offsetting the box middle by half of (top +
            // bottom); top is negative, so with boxHeight 40, top -60 and bottom 16 the y
            // coordinate is 20 + 30 - 8 = 42.
            int baseX = (int) (boxHeight / 2 - fontMetrics.top / 2 - fontMetrics.bottom / 2);
            // With Paint.Align.CENTER, the x passed here is the horizontal centre of box i rather
            // than its left edge.
            canvas.drawText(String.valueOf(charArr[i]),
                    startX + boxHeight * i + spaceWidth * i + boxHeight / 2,
                    baseX,
                    textPaint);
        }
    }

    /**
     * Base layer: all maxLength boxes in normal colours, drawn before the focus boxes and
     * characters so those paint over it.
     */
    private void drawBoxes(Canvas canvas) {
        for (int i = 0; i < maxLength; i++) {
            //是否画线
            if (drawLine) {
                canvas.drawRect(
                        startX + boxHeight * i + spaceWidth * i,
                        1,
                        startX + boxHeight * i + spaceWidth * i + boxHeight,
                        boxHeight,
                        borderPaint);
            }
            canvas.drawRect(
                    startX + boxHeight * i + spaceWidth * i + lineWidth,
                    lineWidth + 1,
                    startX + boxHeight * i + spaceWidth * i + boxHeight - lineWidth,
                    boxHeight - lineWidth,
                    boxFillPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: background boxes first, then the focus box at the next free position,
        // then the filled boxes and their characters.
        drawBoxes(canvas);
        drawBox(canvas, textLength);
        if (!drawCircle) {
            drawText(canvas);
        } else {
            drawCircles(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The row of boxes must fit the width: maxLength * h + (maxLength - 1) * spaceWidth may
        // not exceed w, otherwise this throws during layout.
        boxHeight = h;
        if (maxLength * boxHeight + (maxLength - 1) * spaceWidth > w) {
            throw new IllegalArgumentException("View must be less than the width of the screen!");
        }
        // Centres the row: with w 400, h 50, maxLength 6 and spaceWidth 10 the row is 350 wide, so
        // startX = 25.
        startX = (w - maxLength * boxHeight - (maxLength - 1) * spaceWidth) / 2;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Records the end offset of the changed region; when typing at the end this is the new
        // text length and selects the next box to highlight.
        textLength = start + lengthAfter;
        if (!TextUtils.isEmpty(text)) {
            // Fires on every change that leaves the text exactly maxLength long, so the listener
            // can be called more than once for the same entry.
            if (text.toString().length() == maxLength) {
                if (completeListener != null) {
                    completeListener.onComplete(text.toString());
                }
            }
        }
        // Forces a redraw so the boxes track each edit.
        invalidate();
    }

    //自定义一个回调接口来实现密码输入完成的监听
    public interface OnPasswordCompleteListener {
        void onComplete(String s);
    }

    /**
     * Stays null until a listener is set, and onTextChanged skips the callback while it is null.
     */
    private OnPasswordCompleteListener completeListener;

    public void setOnPasswordCompleteListener(OnPasswordCompleteListener listener) {
        completeListener = listener;
    }
}

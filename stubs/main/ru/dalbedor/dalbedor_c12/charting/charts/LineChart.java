// Small working replacement of the outside chart library's LineChart (not served here), only the
// members this app calls: a View that the layout names, drawing each data set as a line in its
// colour and width over the axis ranges (x from the data, y from the left axis), with the x axis
// limit lines and their labels. It has no touch zoom, so fitScreen has nothing to reset.
package ru.dalbedor.dalbedor_c12.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import ru.dalbedor.dalbedor_c12.charting.components.LimitLine;
import ru.dalbedor.dalbedor_c12.charting.components.XAxis;
import ru.dalbedor.dalbedor_c12.charting.components.YAxis;
import ru.dalbedor.dalbedor_c12.charting.data.Entry;
import ru.dalbedor.dalbedor_c12.charting.data.LineData;
import ru.dalbedor.dalbedor_c12.charting.data.LineDataSet;

public class LineChart extends View {
    /**
     * Labels are spaced evenly, six on each axis from the range's ends, not rounded to tidy steps
     * as the library picks them.
     */
    private static final int LABEL_COUNT = 6;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private LineData data;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(10f * density);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    /** Resets zoom and pan; this chart always shows the whole range. */
    public void fitScreen() {
    }

    /**
     * No legend and no description text are drawn here, where the library shows a legend by
     * default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (data == null || data.getDataSets().isEmpty()) {
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        // Data ranges, leaving out values that are not finite.
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                if (isFinite(e.getX()) && isFinite(e.getY())) {
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 1f;
            yMin = 0f;
            yMax = 1f;
        }
        // The axis range is the data's own extremes, with none of the space above and below the
        // data that the library adds by default.
        float leftMin = axisLeft.getAxisMinimum(yMin), leftMax = axisLeft.getAxisMaximum(yMax);
        float rightMin = axisRight.getAxisMinimum(yMin), rightMax = axisRight.getAxisMaximum(yMax);
        // A flat line gets a range of one around it.
        if (leftMax <= leftMin) {
            leftMin -= 0.5f;
            leftMax += 0.5f;
        }
        if (rightMax <= rightMin) {
            rightMin -= 0.5f;
            rightMax += 0.5f;
        }

        float textHeight = textPaint.getTextSize();
        float labelWidth = Math.max(textPaint.measureText(format(leftMin)), textPaint.measureText(format(leftMax)));
        float rightWidth = Math.max(textPaint.measureText(format(rightMin)), textPaint.measureText(format(rightMax)));
        float pad = 4f * density;
        float left = getPaddingLeft() + labelWidth + 2 * pad;
        float right = getWidth() - getPaddingRight() - rightWidth - 2 * pad;
        float top = getPaddingTop() + pad + textHeight / 2;
        float bottom = getHeight() - getPaddingBottom() - textHeight - 2 * pad;
        if (right <= left || bottom <= top) {
            return;
        }

        // Grid and labels: y at the left and right, x below, in the x axis text colour.
        linePaint.setStrokeWidth(1f);
        linePaint.setColor(Color.LTGRAY);
        for (int i = 0; i < LABEL_COUNT; i++) {
            float f = i / (float) (LABEL_COUNT - 1);
            float py = bottom - f * (bottom - top);
            canvas.drawLine(left, py, right, py, linePaint);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(format(leftMin + f * (leftMax - leftMin)), left - pad, py + textHeight / 3, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(format(rightMin + f * (rightMax - rightMin)), right + pad, py + textHeight / 3, textPaint);

            float px = left + f * (right - left);
            canvas.drawLine(px, top, px, bottom, linePaint);
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The x labels go below the plot here, while the library's x axis sits at the top by
            // default.
            canvas.drawText(format(xMin + f * (xMax - xMin)), px, bottom + pad + textHeight, textPaint);
        }
        linePaint.setColor(Color.GRAY);
        canvas.drawRect(left, top, right, bottom, linePaint);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);

        for (LimitLine l : xAxis.getLimitLines()) {
            float px = mapX(l.getLimit(), xMin, xMax, left, right);
            linePaint.setColor(l.getLineColor());
            linePaint.setStrokeWidth(l.getLineWidth() * density);
            canvas.drawLine(px, top, px, bottom, linePaint);
            if (l.getLabel() != null && !l.getLabel().isEmpty()) {
                textPaint.setColor(l.getTextColor());
                textPaint.setTextSize(l.getTextSize() * density);
                // LEFT_TOP: the label ends just left of the line, near the top.
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(l.getLabel(), px - pad, top + pad + textPaint.getTextSize(), textPaint);
                textPaint.setTextSize(textHeight);
            }
        }

        for (LineDataSet set : data.getDataSets()) {
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            Path path = new Path();
            boolean penDown = false;
            for (Entry e : set.getEntries()) {
                if (!isFinite(e.getX()) || !isFinite(e.getY())) {
                    penDown = false;
                    continue;
                }
                float px = mapX(e.getX(), xMin, xMax, left, right);
                float py = bottom - (e.getY() - leftMin) / (leftMax - leftMin) * (bottom - top);
                if (penDown) {
                    path.lineTo(px, py);
                } else {
                    path.moveTo(px, py);
                    penDown = true;
                }
                // Each point gets a fixed small ring in the line's colour and width, not the
                // library's filled circle with a hole, whose size and colours can be set.
                if (set.isDrawCirclesEnabled()) {
                    canvas.drawCircle(px, py, 2f * density, linePaint);
                }
            }
            canvas.drawPath(path, linePaint);
        }
        canvas.restore();
    }

    private static float mapX(float x, float xMin, float xMax, float left, float right) {
        return xMax > xMin ? left + (x - xMin) / (xMax - xMin) * (right - left) : (left + right) / 2;
    }

    private static boolean isFinite(float v) {
        return !Float.isNaN(v) && !Float.isInfinite(v);
    }

    private static String format(float v) {
        return v == Math.rint(v) ? String.valueOf((int) v) : String.format("%.2f", v);
    }
}

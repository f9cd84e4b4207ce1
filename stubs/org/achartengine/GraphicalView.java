// Stand-in for AChartEngine's GraphicalView (org.achartengine), which is not served on Maven Central; only what the app calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The chart view. It keeps the dataset and renderer it was built from (readable back), and draws
 * only a plain line through the points of the first series inside the renderer's axis range.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String dateFormat;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
                  String dateFormat) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.dateFormat = dateFormat;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    /** The x label format of a time chart; null for a plain line chart. */
    public String getDateFormat() {
        return dateFormat;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dataset.getSeriesCount() == 0 || renderer.getXAxisMax() <= renderer.getXAxisMin()
                || renderer.getYAxisMax() <= renderer.getYAxisMin()) {
            return;
        }
        int[] m = renderer.getMargins() != null ? renderer.getMargins() : new int[]{0, 0, 0, 0};
        float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        if (renderer.getSeriesRendererCount() > 0) {
            paint.setColor(renderer.getSeriesRendererAt(0).getColor());
            paint.setStrokeWidth(((XYSeriesRenderer) renderer.getSeriesRendererAt(0)).getLineWidth());
        }
        XYSeries s = dataset.getSeriesAt(0);
        double xSpan = renderer.getXAxisMax() - renderer.getXAxisMin();
        double ySpan = renderer.getYAxisMax() - renderer.getYAxisMin();
        float lastX = 0, lastY = 0;
        boolean hasLast = false;
        for (int i = 0; i < s.getItemCount(); i++) {
            float x = (float) (left + (s.getX(i) - renderer.getXAxisMin()) / xSpan * (right - left));
            float y = (float) (bottom - (s.getY(i) - renderer.getYAxisMin()) / ySpan * (bottom - top));
            if (x < left || x > right) {
                continue;
            }
            canvas.drawCircle(x, y, renderer.getPointSize(), paint);
            if (hasLast) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            lastX = x;
            lastY = y;
            hasLast = true;
        }
    }
}

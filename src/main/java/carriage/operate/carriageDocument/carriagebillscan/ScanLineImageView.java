/*
 * Draws a barcode-scanner overlay on top of the image: the area outside a frame is shaded, the
 * frame's corners are marked in green and a fading purple line sweeps down inside it. SetScanRect
 * supplies the frame in the coordinates of a scan image of a given size. Every onDraw scales that
 * frame to the canvas, moves the line on and asks for the next frame after ANIMATION_DELAY ms, so
 * once the view is drawn the animation keeps itself running.
 */
package carriage.operate.carriageDocument.carriagebillscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScanLineImageView extends ImageView
{
    public static int BAR_CODE = 0;
    public static int TWO_D_CODE = 1;
    private static final long ANIMATION_DELAY = 5; // 设置页面更新间隔为5ms
    private static final int CORNER_WIDTH = 10; // 设置边框的宽度值
    private static final int MIDDLE_LINE_WIDTH = 6; // 设置划行间隔
    private static final int SPEED_DISTANCE = 6; // 设置扫描线每次移动的距离
    private float density; // 记录设备分辨率的密度
    private Paint view_paint; // 绘图对象
    /**
     * Canvas y of the leading row of the scan line; the fading trail is drawn on the 128 rows
     * above it.
     */
    private int line_out_y; // 记录扫描线的位置
    private int corner_line_length; // 记录边角线的长度

    /**
     * Size of the image that the frame coordinates below refer to; onDraw divides the frame by
     * scan_width over the canvas width and by scan_height over the canvas height to place it on
     * screen.
     */
    private int scan_width;
    private int scan_height;
    private int dstLeft;
    private int dstTop;
    private int dstWidth;
    private int dstHeight;

    public ScanLineImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        view_paint = new Paint();
        corner_line_length = (int) (20 * density); // 设置边角线的长度
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float canvas_width = canvas.getWidth(); // 获得画布宽度
        float canvas_height = canvas.getHeight(); // 获得画布高度

        float display_volume_width = canvas_width; // 得到显示区域的尺寸
        float display_volume_height = canvas_height;

        // Example: a scan_width of 1280 on a 640-pixel-wide canvas gives a factor of 2.0, so a
        // dstLeft of 200 and a dstWidth of 600 are drawn at x 100 with a width of 300.
        float scale_volume_width = scan_width / display_volume_width; // 计算扫描尺寸和显示尺寸的换算关系
        float scale_volume_height = scan_height / display_volume_height;

        int draw_dst_top = (int) (dstTop / scale_volume_height);
        int draw_dst_height = (int) (dstHeight / scale_volume_height);
        int draw_dst_left = (int) (dstLeft / scale_volume_width);
        int draw_dst_width = (int) (dstWidth / scale_volume_width);

        // 绘制半透明区域
        int line_alpha = 0xFF; // 设置渐变初始值
        // Four half-alpha rectangles cover the areas above, left of, right of and below the frame,
        // leaving the frame itself unshaded.
        view_paint.setARGB(0x80, 0, 0, 0);
        canvas.drawRect(0, 0, canvas_width, draw_dst_top, view_paint);
        canvas.drawRect(0, draw_dst_top, draw_dst_left, draw_dst_top + draw_dst_height, view_paint);
        canvas.drawRect(draw_dst_left + draw_dst_width, draw_dst_top, canvas_width, draw_dst_top + draw_dst_height, view_paint);
        canvas.drawRect(0, draw_dst_top + draw_dst_height, canvas_width, canvas_height, view_paint);

        // 绘制边框
        view_paint.setColor(Color.GREEN);
        // Two rectangles per corner, CORNER_WIDTH thick and corner_line_length (20 dp) long, placed
        // just outside the frame so they do not cover the scanned area.
        canvas.drawRect(draw_dst_left - CORNER_WIDTH, draw_dst_top - CORNER_WIDTH, corner_line_length + draw_dst_left, draw_dst_top, view_paint);
        canvas.drawRect(draw_dst_left - CORNER_WIDTH, draw_dst_top, draw_dst_left, corner_line_length + draw_dst_top, view_paint);
        canvas.drawRect(draw_dst_left + draw_dst_width + CORNER_WIDTH, draw_dst_top - CORNER_WIDTH, draw_dst_left + draw_dst_width - corner_line_length, draw_dst_top, view_paint);
        canvas.drawRect(draw_dst_left + draw_dst_width + CORNER_WIDTH, draw_dst_top, draw_dst_left + draw_dst_width, corner_line_length + draw_dst_top, view_paint);
        canvas.drawRect(draw_dst_left - CORNER_WIDTH, draw_dst_top + draw_dst_height, corner_line_length + draw_dst_left, draw_dst_top + draw_dst_height + CORNER_WIDTH, view_paint);
        canvas.drawRect(draw_dst_left - CORNER_WIDTH, draw_dst_top + draw_dst_height - corner_line_length, draw_dst_left, draw_dst_top + draw_dst_height, view_paint);
        canvas.drawRect(draw_dst_left + draw_dst_width - corner_line_length, draw_dst_top + draw_dst_height, draw_dst_left + draw_dst_width, draw_dst_top + draw_dst_height + CORNER_WIDTH, view_paint);
        canvas.drawRect(draw_dst_left + draw_dst_width, draw_dst_top + draw_dst_height - corner_line_length, draw_dst_left + draw_dst_width + CORNER_WIDTH, draw_dst_top + draw_dst_height + CORNER_WIDTH, view_paint);

        // 绘制移动扫描线
        view_paint.setARGB(0xFF, 200, 0, 255); // 设置用于绘制扫描线的颜色
        line_out_y += SPEED_DISTANCE; // 扫描线变化位置
        // Wraps only when the tail, 128 rows behind the head, has passed the bottom edge, so the
        // whole trail leaves the frame before the line starts again at the top.
        if (line_out_y - 128 >= draw_dst_top + draw_dst_height) // 扫描线渐变尾部越过扫描区域底部
            line_out_y = draw_dst_top; // 从头开始
        // Row oi sits oi pixels above the head. Rows on or outside the frame's top and bottom
        // edges are skipped but still use up an alpha step, so the fade stays tied to the distance
        // from the head.
        for (int oi = 0; oi < 128; oi++)
        {
            if (((line_out_y - oi) > draw_dst_top) && ((line_out_y - oi) < (draw_dst_top + draw_dst_height)))
                canvas.drawLine(draw_dst_left, line_out_y - oi, draw_dst_left + draw_dst_width, line_out_y - oi, view_paint);
            // The alpha set here applies to the next row: rows 0 and 1 are fully opaque, then each
            // row is 2 lower, down to 3 for row 127.
            view_paint.setAlpha(line_alpha); // 设置透明度
            line_alpha -= 2;
        }

        // 每隔ANIMATION_DELAY毫秒刷新一次扫描区域
        postInvalidateDelayed(ANIMATION_DELAY, draw_dst_left, draw_dst_top, draw_dst_left + draw_dst_width, draw_dst_top + draw_dst_height);
    }

    /**
     * Stores the frame, restarts the line at dstTop and forces a redraw; before the first call all
     * six values are zero.
     */
    public void SetScanRect(int in_width, int in_height, int in_dstLeft, int in_dstTop, int in_dstWidth, int in_dstHeight)
    {
        scan_width = in_width;
        scan_height = in_height;
        dstLeft = in_dstLeft;
        dstTop = in_dstTop;
        dstWidth = in_dstWidth;
        dstHeight = in_dstHeight;
        line_out_y = dstTop;
        this.invalidate();
    }
}

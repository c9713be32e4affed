package moe.codeest.enviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the enviews play button (not served by any registry): a View that draws a green
 * play triangle while paused and two orange pause bars while playing. The playing state is the
 * view's activated state.
 */
public class ENPlayView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ENPlayView(Context context) {
        this(context, null);
    }

    public ENPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void play() {
        setActivated(true);
        invalidate();
    }

    public void pause() {
        setActivated(false);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (isActivated()) {
            paint.setColor(Color.rgb(230, 120, 20));
            canvas.drawRect(w * 0.25f, h * 0.2f, w * 0.42f, h * 0.8f, paint);
            canvas.drawRect(w * 0.58f, h * 0.2f, w * 0.75f, h * 0.8f, paint);
        } else {
            paint.setColor(Color.rgb(40, 160, 70));
            Path triangle = new Path();
            triangle.moveTo(w * 0.25f, h * 0.2f);
            triangle.lineTo(w * 0.8f, h * 0.5f);
            triangle.lineTo(w * 0.25f, h * 0.8f);
            triangle.close();
            canvas.drawPath(triangle, paint);
        }
    }
}

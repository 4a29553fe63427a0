package com.mivorio.dev675887.app760143;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default. This makes the first draw reach it.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    // Records the canvas's maximum bitmap size on the first hardware-accelerated draw, then stops
    // drawing
    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            MaxBitmapSize.maxWidth = canvas.getMaximumBitmapWidth();
            MaxBitmapSize.maxHeight = canvas.getMaximumBitmapHeight();
            // Drawing stops only once the size is recorded, so a software first draw is not the
            // last.
            setWillNotDraw(true);
        }
    }

}

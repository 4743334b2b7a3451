/*
 * Draws a fixed 150-by-150-pixel grey circle with the text "50%" centred in bold white. Each
 * constructor passes through to the three-argument one, so the paints exist before any draw. The
 * size constants are public so the window code can size its layout params to match.
 */
package com.dalvera.jsfy.mobilehospital.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class FloatView extends View{
    public final static int WIDTH=150;
    public final static int HEIGHT=150;

    private static final String text="50%";
    private Paint circlePaint;
    private Paint textPaint;
    public FloatView(Context context) {
        this(context,null);
    }
    public FloatView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }
    public FloatView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints(){
        circlePaint=new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.GRAY);
        textPaint=new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(30);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //这里我们的自定义控件大小是固定的
        setMeasuredDimension(WIDTH,HEIGHT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centre and radius are all WIDTH/2, so at 150 the circle is centred at (75,75) with
        // radius 75 and touches all four edges.
        canvas.drawCircle(WIDTH/2,HEIGHT/2,WIDTH/2,circlePaint);
        float textWidth=textPaint.measureText(text);
        float dx= WIDTH/2-textWidth/2;
        Paint.FontMetrics fms=textPaint.getFontMetrics();
        // Ascent is negative and descent positive, so this offset puts the glyphs' vertical middle
        // on the view's centre line; e.g. ascent -28 and descent 7 give f = 10.5 and a baseline at
        // 85.5.
        float f=-(fms.descent+fms.ascent)/2;
        float dy=HEIGHT/2+f;
        canvas.drawText(text,dx,dy,textPaint);
    }
}

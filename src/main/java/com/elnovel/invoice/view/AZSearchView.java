/*
 * Draws a vertical strip of index letters and reports which one the finger is on. onMeasure
 * derives the row height from the view width and sizes the view to fit every letter. onDraw
 * centres each letter in its row and puts a circle behind the touched one. onTouchEvent turns the
 * touch y into a row index, stores it in touchIndex, notifies the listener and redraws.
 * setTouchIndex and setWords change the highlighted letter or the letter set from outside.
 */
package com.elnovel.invoice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elnovel.invoicepro.a.R;

import app.invoice.draw.CommonUtils;
import app.util.AppUtils;

/**
 * A-Z列表   搜索
 */

public class AZSearchView extends View {

    /**
     * 索引字母
     */
    public String[] words = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z", "#"};
    public int itemHeight; // 每个字母的高度
    /**
     * Row of the highlighted letter; after a touch above or below the rows it can hold a value
     * outside words, and then no row is highlighted.
     */
    public int touchIndex = 0;
    public Paint circlePaint;
    public Paint textPaint;
    public Context context;
    /**
     * Set in onMeasure; onDraw relies on it and on itemHeight, so both are 0 until the first
     * measure.
     */
    public int viewWidth;

    public AZSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 初始化画笔
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(context.getResources().getColor(R.color.trans_blue));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(30); // 设置画笔字体大小
        // 绘制所有文字
        for (int i = 0; i < words.length; i++) {

            // 如果当前点击了，则绘制一个圆背景
            if (touchIndex == i) {
                // The diameter is the smaller of width and row height so the circle fits the row:
                // with viewWidth 40 and itemHeight 48 the radius is 20, centred at (20, 48·i +
                // 24).
                int radius = Math.min(viewWidth, itemHeight); // 圆的直径
                canvas.drawCircle(viewWidth / 2, itemHeight * i + itemHeight / 2, radius / 2, circlePaint);
                CommonUtils.setPaintColorFromResource(context, R.color.text_color, textPaint);
            } else {
                textPaint.setColor(Color.GRAY);
            }
            Rect localRect = new Rect(); // 确定文字的宽度和高度
            textPaint.getTextBounds(words[i], 0, words[i].length(), localRect);

            float textX = textPaint.measureText(words[i]);
            int textBoundHeight = localRect.height();

            // The baseline sits half the glyph height below the row centre, which centres the
            // letter vertically; x subtracts half the measured width to centre it horizontally.
            canvas.drawText(words[i], viewWidth / 2 - textX / 2, (float) (itemHeight * i + itemHeight / 2 + textBoundHeight / 2), textPaint);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = getMeasuredWidth();
        // Rows are the view width plus 4dp tall. The height is rows × words.length, e.g.
        // 27 rows for the default letters.
        itemHeight = viewWidth + AppUtils.dpToPx(context, 4.0F);

        setMeasuredDimension(viewWidth, itemHeight * words.length);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // 根据触摸位置计算字母下标
                int index = (int) (event.getY() / itemHeight);
                if (index != touchIndex) {
                    touchIndex = index;
                }
                if (wordsChangeListener != null) {
                    // Only in-range indices reach the listener, while an out-of-range index still
                    // changes the highlight.
                    if (touchIndex >= 0 && touchIndex <= words.length - 1) {
                        String touchWord = words[touchIndex];
                        wordsChangeListener.onWordSelected(touchWord);
                    }
                }
                invalidate();
                break;
        }
        // Returning true for every event keeps MOVE events coming after DOWN; UP and other actions
        // leave the highlight where it was.
        return true;
    }

    public void setTouchIndex(String tag) {
        for (int i = 0; i < words.length; i++) {
            // A tag not found in words leaves touchIndex and the drawing unchanged.
            if (words[i].equals(tag)) {
                touchIndex = i;
                invalidate();//刷新视图
                return;
            }
        }
    }

    public void setWords(String[] words) {
        this.words = words;
        // requestLayout is needed because the measured height depends on words.length.
        requestLayout();
        invalidate();
    }

    public void setOnWordsChangeListener(WordsChangeListener wordsChangeListener) {
        this.wordsChangeListener = wordsChangeListener;
    }

    public WordsChangeListener wordsChangeListener;

    public interface WordsChangeListener {
        void onWordSelected(String word);
    }
}

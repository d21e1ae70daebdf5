package com.velvarex.bakuchomeasure.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * An image button that draws its content description centred over its image, inside its padding,
 * so that a button shown as a plain colour still says what it does. The word is part of the view,
 * so it shows and hides with it. White with a dark shadow keeps it readable on any colour.
 */
public class LabeledImageView extends AppCompatImageView {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabeledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setShadowLayer(3f, 0f, 0f, Color.BLACK);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence label = getContentDescription();
		if (label == null) return;
		String text = label.toString();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		// A word wider than the button is shrunk to fit.
		float textWidth = textPaint.measureText(text);
		if (textWidth > width) textPaint.setTextSize(textPaint.getTextSize() * width / textWidth);
		float y = getPaddingTop() + height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(text, getPaddingLeft() + width / 2f, y, textPaint);
	}
}

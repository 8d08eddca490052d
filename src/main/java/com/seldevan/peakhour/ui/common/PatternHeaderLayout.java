package com.seldevan.peakhour.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.seldevan.peakhour.R$styleable;

/**
 * LinearLayout header whose background is a {@link HeaderPatternDrawable}, with the drawable's
 * bottom radius read from the layout's styleable attributes. Height+content are laid out by XML;
 * this only paints.
 */
public class PatternHeaderLayout extends LinearLayout {

    public PatternHeaderLayout(Context context) {
        // With null attrs the bottom radius keeps its default.
        this(context, null);
    }

    public PatternHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        HeaderPatternDrawable drawable = new HeaderPatternDrawable(context);

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R$styleable.PatternHeaderLayout);
            // Index 0 is the styleable's first attribute. The value is in pixels, and 0 is used
            // when the attribute is absent.
            drawable.bottomRadius = array.getDimension(0, 0);
            drawable.invalidateSelf();
            // The TypedArray must be recycled once read.
            array.recycle();
        }

        setBackground(drawable);
    }
}

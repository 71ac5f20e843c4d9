// Stand-in for the outside views library com.tech.customViews (no registry serves it): a "-" number "+" selector.
package com.tech.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal row of a "-" control (child 0), the number (child 1) and a "+" control (child 2).
 * The controls step the number by one within [min, max]. Every change of the number, by the
 * controls or by setNumber, is passed to the OnNumberChanged listener with the old and new value.
 */
public class NumberSelector extends LinearLayout {

    private TextView mNumberView;
    private int mNumber;
    private int mMinValue = 0;
    private int mMaxValue = Integer.MAX_VALUE;
    private OnNumberChanged mListener;

    public NumberSelector(Context context) {
        super(context);
        init();
    }

    public NumberSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView minus = makeText("-");
        mNumberView = makeText(String.valueOf(mNumber));
        TextView plus = makeText("+");
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mNumber > mMinValue) {
                    changeNumber(mNumber - 1);
                }
            }
        });
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mNumber < mMaxValue) {
                    changeNumber(mNumber + 1);
                }
            }
        });
        addView(minus);
        addView(mNumberView);
        addView(plus);
    }

    private TextView makeText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(24);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, 0, pad, 0);
        return view;
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
    }

    /**
     * Sets the number, clamped to [min, max]. The listener hears of it only when the number
     * changes.
     */
    public void setNumber(int number) {
        changeNumber(Math.max(mMinValue, Math.min(mMaxValue, number)));
    }

    public void setOnNumberChangedListener(OnNumberChanged listener) {
        mListener = listener;
    }

    private void changeNumber(int number) {
        int from = mNumber;
        if (from == number) {
            return;
        }
        mNumber = number;
        mNumberView.setText(String.valueOf(number));
        if (mListener != null) {
            mListener.onNumberChanged(from, number);
        }
    }

    public interface OnNumberChanged {
        void onNumberChanged(int from, int to);
    }
}

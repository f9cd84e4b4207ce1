// Stand-in for SimonVT's NumberPicker (net.simonvt.numberpicker), which is not served on Maven Central: the platform picker plus the one member the app calls that it lacks.
package net.simonvt.numberpicker;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform NumberPicker, plus colour indices: while the selected value is one of them, the
 * picker's text takes that value's colour.
 */
public class NumberPicker extends android.widget.NumberPicker {
    private Map<Integer, Integer> colorIndices = new HashMap<>();
    private int defaultTextColor;
    private OnValueChangeListener valueChangeListener;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= 29) {
            defaultTextColor = getTextColor();
        }
        super.setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                applyColor();
                if (valueChangeListener != null) {
                    valueChangeListener.onValueChange(picker, oldVal, newVal);
                }
            }
        });
    }

    /** value index -> text colour (ARGB) */
    public void setColorIndices(Map<Integer, Integer> indices) {
        colorIndices = indices != null ? indices : new HashMap<Integer, Integer>();
        applyColor();
    }

    @Override
    public void setOnValueChangedListener(OnValueChangeListener listener) {
        valueChangeListener = listener;
    }

    @Override
    public void setValue(int value) {
        super.setValue(value);
        applyColor();
    }

    private void applyColor() {
        if (Build.VERSION.SDK_INT >= 29 && colorIndices != null) {
            Integer color = colorIndices.get(getValue());
            setTextColor(color != null ? color : defaultTextColor);
        }
    }
}

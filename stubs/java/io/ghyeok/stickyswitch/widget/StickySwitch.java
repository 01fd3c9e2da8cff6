// Stand-in for the StickySwitch library (io.ghyeok.stickyswitch): two labels side by side, left
// from android:textOff and right from android:textOn; a tap selects the other side and tells the
// listener the new side and its label.
package io.ghyeok.stickyswitch.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StickySwitch extends LinearLayout {

    public enum Direction { LEFT, RIGHT }

    public interface OnSelectedChangeListener {
        void onSelectedChange(Direction direction, String text);
    }

    private final TextView left, right;
    private Direction direction = Direction.LEFT;
    private OnSelectedChangeListener listener;

    public StickySwitch(Context context) {
        this(context, null);
    }

    public StickySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // obtainStyledAttributes needs the attributes in id order: textOn comes before textOff.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textOn, android.R.attr.textOff});
        right = label(a.getString(0));
        left = label(a.getString(1));
        a.recycle();
        setOnClickListener(v -> {
            setDirection(direction == Direction.LEFT ? Direction.RIGHT : Direction.LEFT);
            if (listener != null) {
                listener.onSelectedChange(direction, (direction == Direction.LEFT ? left : right).getText().toString());
            }
        });
        setDirection(Direction.LEFT);
    }

    private TextView label(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        addView(label, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return label;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
        for (TextView label : new TextView[]{left, right}) {
            boolean selected = label == (direction == Direction.LEFT ? left : right);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(label.getPaddingTop() * 3);
            background.setColor(selected ? 0xFF3F51B5 : 0x00000000);
            label.setBackground(background);
            label.setTextColor(selected ? 0xFFFFFFFF : 0xFF757575);
        }
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener listener) {
        this.listener = listener;
    }
}

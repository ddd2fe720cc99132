/*
 * Shows a switch preference row with an 18 sp title and on/off labels from string resources, set
 * by every constructor. Unlike the sibling preference rows, it keeps the title's container and any
 * Switch. It hides only child groups that hold no text view at any depth, so the switch widget
 * stays visible.
 */
package my.valvoto;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class MySwitch extends SwitchPreference {

    /**
     * Searches the group depth-first from its last child, returning true at the first Switch or
     * TextView found in it or any nested group.
     */
    private boolean hasTextChild(ViewGroup vg) {
        for (int i = vg.getChildCount() - 1; i>= 0; i--) {
            View c = vg.getChildAt(i);
            if (c instanceof Switch) return true;
            else if (c instanceof TextView) return true;
            else if (c instanceof ViewGroup && hasTextChild((ViewGroup)c)) return true;
        }
        return false;
    }

    private void setSwitchLabels() {
        this.setSwitchTextOn(R.string.on);
        this.setSwitchTextOff(R.string.off);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout innerLayout = (LinearLayout) super.onCreateView(parent);

        // The title text is set to 18 sp.
        View keyText = innerLayout.findViewById(android.R.id.title);

        ((TextView)keyText).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        ViewParent keyTextParent = keyText.getParent();

        // Direct children that are neither groups nor a Switch are left as they are; only groups
        // without text are hidden.
        for (int i = 0; i < innerLayout.getChildCount(); i++) {
            View c = innerLayout.getChildAt(i);
            if (keyTextParent == c || c instanceof Switch) {
                // do nothing
            }
            else if (c instanceof ViewGroup) {
                if (!hasTextChild((ViewGroup)c)) c.setVisibility(View.GONE);
            }
        }

        return (innerLayout);
    }

    public MySwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSwitchLabels();
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSwitchLabels();
    }

    public MySwitch(Context context) {
        super(context);
        setSwitchLabels();
    }
}

/*
 * Shows a plain preference row with its title enlarged to 18 sp. Every direct child of the row is
 * hidden except the one that holds the title; each constructor forwards to Preference unchanged.
 */
package my.valvoto;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyPreference extends Preference {

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout innerLayout = (LinearLayout) super.onCreateView(parent);

        // The title text is set to 18 sp.
        View keyText = innerLayout.findViewById(android.R.id.title);

        ((TextView)keyText).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        ViewParent keyTextParent = keyText.getParent();

        // Children are compared by identity with the title's parent; each other direct child is
        // set GONE.
        for (int i = 0; i < innerLayout.getChildCount(); i++) {
            View c = innerLayout.getChildAt(i);
            if (keyTextParent == c);
            else c.setVisibility(View.GONE);
        }

        return (innerLayout);
    }

    public MyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyPreference(Context context) {
        super(context);
    }
}

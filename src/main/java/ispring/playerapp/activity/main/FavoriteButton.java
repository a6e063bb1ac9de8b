/*
 * Check box whose label switches between add-to-favorites and remove-from-favorites to match its
 * checked state.
 */
package ispring.playerapp.activity.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.rallator.bsplay.R;

public class FavoriteButton extends CheckBox {
    public FavoriteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateText();
    }

    @Override
    public void setChecked(boolean checked) {
        // The label is refreshed after every setChecked call, including the toggles a click makes
        // through it.
        super.setChecked(checked);
        updateText();
    }

    private void updateText() {
        setText(isChecked() ? R.string.remove_from_favorites : R.string.add_to_favorites);
    }
}

/*
 * Adapter for the edit-mode action bar spinner. The closed spinner always shows a selected-items
 * title built from the current count, while the dropdown hides position 0 and lists the remaining
 * action labels. setSelectedItemCount stores the count and notifies observers so the title
 * redraws.
 */
package ispring.playerapp.activity.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallator.bsplay.R;

class SelectActionsAdapter
        extends ArrayAdapter<CharSequence> {
    private final LayoutInflater m_layoutInflater;
    private final String m_titleTemplate;
    private int m_selectedItemsCount = 0;

    public SelectActionsAdapter(Context context, CharSequence[] selectActions) {
        super(context, android.R.layout.simple_spinner_dropdown_item, selectActions);
        m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_titleTemplate = context.getString(R.string.selected_items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) m_layoutInflater.inflate(R.layout.actionbar_list_title, parent, false);
        } else {
            textView = (TextView) convertView;
        }

        // The position is ignored. Whatever entry is selected, the title is the template formatted
        // with the count as its only argument, for example 2 after two items are picked.
        String title = String.format(m_titleTemplate, m_selectedItemsCount);
        textView.setText(title);

        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled LinearLayout is taken to be the placeholder built for row 0. It is reused
        // only for row 0 and passed on as null for other rows, so the base class inflates a normal
        // row instead of reusing the wrong kind of view.
        boolean convertViewIsNullLayout = (convertView instanceof LinearLayout);
        if (position == 0) {
            view = (convertViewIsNullLayout ? convertView : m_layoutInflater.inflate(R.layout.null_layout, parent, false));
        } else {
            view = super.getDropDownView(position, (convertViewIsNullLayout ? null : convertView), parent);
        }
        return view;
    }

    public void setSelectedItemCount(int selectedItemCount) {
        m_selectedItemsCount = selectedItemCount;
        notifyDataSetChanged();
    }
}

/*
 * Android Filter that fetches a new CountableIterator for a constraint from its client, normally
 * IteratorAdapter, and hands it back to be shown. performFiltering runs on the Filter's worker
 * thread and publishResults on the UI thread, so the query runs off the UI thread while the
 * adapter swap happens on it.
 */
package ormlite;

import android.widget.Filter;

public class IteratorFilter<T> extends Filter {
    private final IteratorFilterClient<T> m_client;

    public IteratorFilter(IteratorFilterClient<T> client) {
        m_client = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return resultValue == null
                ? ""
                : m_client.convertToString((T)resultValue);

    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        CountableIterator<T> results = m_client.getFilteredResults(constraint);

        FilterResults filterResults = new FilterResults();
        // The count comes from the iterator's own total, without stepping through it.
        if (results != null) {
            filterResults.count = results.getCount();
            filterResults.values = results;
        } else {
            filterResults.count = 0;
            filterResults.values = null;
        }
        return filterResults;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Null results leave the current iterator in place rather than clearing the list.
        if (results.values != null) {
            CountableIterator<T> resultsIterator = (CountableIterator<T>) results.values;
            m_client.changeIterator(resultsIterator);
        }
    }

    static interface IteratorFilterClient<T> {
        CountableIterator<T> getFilteredResults(CharSequence constraint);

        CharSequence convertToString(T resultValue);

        void changeIterator(CountableIterator<T> iterator);
    }
}

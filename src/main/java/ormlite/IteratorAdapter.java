/*
 * ListView adapter that draws rows from a CountableIterator, taking the row count from it and
 * reaching each item by moving the one shared cursor. Filtering goes through IteratorFilter: the
 * filter asks this adapter for new results via an optional FilteredResultsProvider and hands them
 * back through changeIterator, which swaps in the new cursor and closes the old one. Subclasses
 * supply just the abstract getItemId(T).
 */
package ormlite;

import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.sql.SQLException;

/**
 * Адаптер для <code>CountableIterator</code>-а.
 */
public abstract class IteratorAdapter<T> extends BaseAdapter implements Filterable, IteratorFilter.IteratorFilterClient<T> {
    private FilteredResultsProvider<T> m_filteredResultsProvider;
    private IteratorFilter<T> m_filter;

    private CountableIterator<T> m_iterator;

    public IteratorAdapter() {
    }

    public IteratorAdapter(CountableIterator<T> iterator) {
        m_iterator = iterator;
    }

    public void changeIterator(CountableIterator<T> newIterator) {
        if (m_iterator != newIterator) {
            // The old iterator is closed here, so the adapter owns whatever iterator it is given;
            // passing the same instance again does nothing and keeps it open.
            if (m_iterator != null) {
                m_iterator.closeQuietly();
            }
            m_iterator = newIterator;
            // A null iterator invalidates the data set, telling views the adapter has no usable
            // data, while a new iterator only reports a change.
            if (newIterator != null) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    public CountableIterator<T> getIterator() {
        return m_iterator;
    }

    @Override
    public int getCount() {
        return m_iterator != null ? m_iterator.getCount() : 0;
    }

    @Override
    public synchronized T getItem(int position) {
        // Every view shares one cursor; each call moves it relative to where it stands, under the
        // adapter's lock, which a subclass walking the cursor on another thread holds too.
        try {
            if (m_iterator != null) {
                int iterPos = m_iterator.getPosition();
                if (iterPos == position) {
                    return m_iterator.current();
                }
                // For example, with the cursor at 2, a request for row 5 moves by +3, and a
                // request for row 0 moves by -2.
                return m_iterator.moveRelative(position - iterPos);
            }
        } catch (SQLException e) {
            // TODO: обработка
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Fetching the item moves the shared cursor as well.
        T item = getItem(position);
        return item != null ? getItemId(item) : 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Filter getFilter() {
        if (m_filter == null) {
            m_filter = new IteratorFilter<T>(this);
        }
        return m_filter;
    }

    @Override
    public CharSequence convertToString(T resultValue) {
        return resultValue.toString();
    }

    @Override
    public CountableIterator<T> getFilteredResults(CharSequence constraint) {
        // Without a provider this returns null, and IteratorFilter then keeps the current
        // iterator.
        return m_filteredResultsProvider != null
                ? m_filteredResultsProvider.getFilteredResults(constraint)
                : null;
    }

    public void setFilteredResultsProvider(FilteredResultsProvider<T> filteredResultsProvider) {
        m_filteredResultsProvider = filteredResultsProvider;
    }

    protected abstract long getItemId(T item);

    public static interface FilteredResultsProvider<T> {
        CountableIterator<T> getFilteredResults(CharSequence constraint);
    }

}

/*
 * Wraps an ORMLite CloseableIterator and keeps a shadow position next to the known row count, so
 * that callers such as IteratorAdapter can compute relative moves. Every movement call updates
 * m_position before delegating; the wrapped iterator does the actual positioning and data reads,
 * and close calls pass straight through.
 */
package ormlite;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

import utils.MathUtils;

public class CountableIteratorImpl<T> implements CountableIterator<T> {
    /**
     * Starts at 0, the same value first() resets it to. Forward moves stop increasing it at
     * m_count, and previous() stops decreasing it below -1.
     */
    private int m_position = 0;
    private final CloseableIterator<T> m_iterator;
    private final int m_count;


    public CountableIteratorImpl(CloseableIterator<T> iterator, int count) {
        m_iterator = iterator;
        m_count = count;
    }

    @Override
    public int getCount() {
        return m_count;
    }

    @Override
    public int getPosition() {
        return m_position;
    }

    @Override
    public void close() throws SQLException {
        m_iterator.close();
    }

    @Override
    public void closeQuietly() {
        m_iterator.closeQuietly();
    }

    @Override
    public DatabaseResults getRawResults() {
        return m_iterator.getRawResults();
    }

    @Override
    public void moveToNext() {
        if (m_position < m_count) {
            m_position++;
        }
        m_iterator.moveToNext();
    }

    @Override
    public T first() throws SQLException {
        m_position = 0;
        return m_iterator.first();
    }

    @Override
    public T previous() throws SQLException {
        if (m_position >= 0) {
            m_position--;
        }
        return m_iterator.previous();
    }

    @Override
    public T current() throws SQLException {
        return m_iterator.current();
    }

    @Override
    public T nextThrow() throws SQLException {
        if (m_position < m_count) {
            m_position++;
        }
        return m_iterator.nextThrow();
    }

    @Override
    public T moveRelative(int offset) throws SQLException {
        // The bounds -1 and m_count match the limits of the step methods. For example, position 2,
        // count 5 and offset 10 give 12, which is clamped against the upper bound 5, while the
        // wrapped iterator still receives the raw offset of 10.
        m_position = MathUtils.clamp(m_position + offset, -1, m_count);
        return m_iterator.moveRelative(offset);
    }

    @Override
    public boolean hasNext() {
        // Leaves m_position untouched, so checking for more rows does not shift the tracked
        // position.
        return m_iterator.hasNext();
    }

    @Override
    public T next() {
        if (m_position < m_count) {
            m_position++;
        }
        return m_iterator.next();
    }

    @Override
    public void remove() {
        m_iterator.remove();
    }
}

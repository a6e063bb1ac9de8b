package ormlite;

import com.j256.ormlite.dao.CloseableIterator;

/**
 * Итератор по результатам запроса с информацией о количестве возвращаемых элементов
 */
public interface CountableIterator<T> extends CloseableIterator<T> {
    /**
     * Total rows, fixed when the iterator is created.
     */
    int getCount();

    int getPosition();
}

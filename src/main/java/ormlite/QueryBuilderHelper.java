package ormlite;

import com.j256.ormlite.stmt.Where;

/**
 * Хелпер для генерации запросов с <code>QueryBuilder</code>-ом
 */
public class QueryBuilderHelper {
    /**
     * Экранировать последовательность для like-выражения
     * @param value - исходная последовательность
     * @return - замененная строка
     */
    public static String escapeLikeValue(CharSequence value) {
        // Backslash is escaped before % and _, so the escapes added for them are not doubled. E.g.
        // it's 50%_ becomes it''s 50\%\_.
        return value.toString()
                .replace("'", "''")
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * Добавить в условие выборки <code>Where</code> операцию like, выполняющую поиск последовательности
     * <code>value</code> в <b>любом месте</b> строки.
     */
    public static <T, ID> void addLike(Where<T, ID> where, String columnName, CharSequence value) {
        String escapedValue = escapeLikeValue(value);
        // E.g. ab becomes %ab%, matching ab anywhere in the column.
        addLikeImpl(where, columnName, "%" + escapedValue + "%");
    }

    private static <T, ID> void addLikeImpl(Where<T, ID> where, String columnName, String value) {
        // The value sits inside a quoted literal, so its quotes must already be doubled. The
        // column name is inserted as given.
        String clause = "`" + columnName + "` LIKE '" + value + "' ESCAPE '\\'";
        where.raw(clause);
    }
}

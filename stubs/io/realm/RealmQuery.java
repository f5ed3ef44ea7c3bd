// Stand-in for Realm Java's io.realm.RealmQuery (the in-process Realm replacement): a query over a class's
// objects or over a list; field names may follow links ("story.url").
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    final RealmCache cache;
    private final Class<?> clazz;
    private final List<?> source;
    private final boolean dynamic;
    private final List<Predicate<Object>> filters = new ArrayList<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(RealmCache cache, Class<?> clazz, List<?> source, boolean dynamic) {
        this.cache = cache;
        this.clazz = clazz;
        this.source = source;
        this.dynamic = dynamic;
    }

    private RealmQuery<E> filter(Predicate<Object> predicate) {
        filters.add(predicate);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(o -> Objects.equals(RealmCache.get(o, fieldName), value));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return filter(o -> {
            Object field = RealmCache.get(o, fieldName);
            return field instanceof String && ((String) field).contains(value);
        });
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> wanted = Arrays.asList(values);
        return filter(o -> wanted.contains(RealmCache.get(o, fieldName)));
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Realm runs queries in its native core, but this stub filters and sorts in Java, working each
     * time on a new copy of the class's table or of the given list.
     */
    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        List<Object> rows = new ArrayList<>(source != null ? source : cache.table(clazz));
        for (Predicate<Object> filter : filters) rows.removeIf(filter.negate());
        if (sortField != null) {
            Comparator<Object> order = (a, b) -> RealmCache.compare(RealmCache.get(a, sortField), RealmCache.get(b, sortField));
            rows.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        }
        if (dynamic) rows.replaceAll(DynamicRealmObject::new);
        return (List<E>) rows;
    }
}

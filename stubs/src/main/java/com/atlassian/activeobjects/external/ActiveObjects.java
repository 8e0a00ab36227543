// Stand-in for Active Objects' com.atlassian.activeobjects.external.ActiveObjects: the entity manager
// the plug-in is given. Implemented over H2 by host.ActiveObjectsOnH2.
package com.atlassian.activeobjects.external;

import java.util.Map;
import java.util.function.Supplier;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public interface ActiveObjects {
    <K> int count(Class<? extends RawEntity<K>> type);

    <K> int count(Class<? extends RawEntity<K>> type, Query query);

    <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters);

    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params);

    void delete(RawEntity<?>... entities);

    <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    @SuppressWarnings("unchecked")
    <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys);

    /**
     * Runs the work in one transaction (joining the thread's open one): committed when it returns,
     * rolled back when it throws. Called by galravio.calendar.util.TransactionalInterceptor.
     */
    <T> T executeInTransaction(Supplier<T> work);
}

// Stand-in for pocketknife-querydsl's com.atlassian.pocketknife.api.querydsl.DatabaseAccessor: runs
// querydsl work on the plug-in's database. Implemented over H2 by host.DatabaseAccessorOnH2.
package com.atlassian.pocketknife.api.querydsl;

import com.atlassian.pocketknife.api.querydsl.util.OnRollback;

import java.util.function.Function;

public interface DatabaseAccessor {
    /** Runs in the thread's open transaction if there is one, else on its own autocommitted connection. */
    <T> T run(Function<DatabaseConnection, T> callback, OnRollback onRollback);

    /** Runs in a transaction: the thread's open one, or a new one committed when the callback returns. */
    <T> T runInTransaction(Function<DatabaseConnection, T> callback, OnRollback onRollback);
}

// Stand-in for pocketknife-querydsl's com.atlassian.pocketknife.api.querydsl.util.OnRollback: work run
// when the transaction a DatabaseAccessor call took part in is rolled back.
package com.atlassian.pocketknife.api.querydsl.util;

public interface OnRollback {
    OnRollback NOOP = () -> { };

    void execute();
}

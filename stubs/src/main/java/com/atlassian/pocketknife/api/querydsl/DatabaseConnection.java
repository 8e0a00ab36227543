// Stand-in for pocketknife-querydsl's com.atlassian.pocketknife.api.querydsl.DatabaseConnection: hands
// out querydsl-sql queries and clauses bound to one JDBC connection.
package com.atlassian.pocketknife.api.querydsl;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.sql.Connection;

public interface DatabaseConnection {
    <T> SQLQuery<T> select(Expression<T> expression);

    SQLQuery<Tuple> select(Expression<?>... expressions);

    SQLDeleteClause delete(RelationalPath<?> table);

    SQLUpdateClause update(RelationalPath<?> table);

    Connection getJdbcConnection();
}

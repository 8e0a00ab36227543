// Part of the host's stand-in for pocketknife-querydsl: com.atlassian.pocketknife.api.querydsl.DatabaseAccessor
// handing out the real querydsl-sql queries and clauses (H2Templates) on the connection of
// host.H2Database: the thread's open transaction (shared with host.ActiveObjectsOnH2), else an
// autocommitted connection of its own.
package host;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.H2Templates;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.sql.Connection;
import java.util.function.Function;

public final class DatabaseAccessorOnH2 implements DatabaseAccessor {
    private final H2Database db;
    /**
     * Queries are always rendered in H2's SQL dialect, whereas pocketknife-querydsl picks the
     * templates that match the product's configured database.
     */
    private final Configuration configuration = new Configuration(H2Templates.builder().build());

    public DatabaseAccessorOnH2(H2Database db) {
        this.db = db;
    }

    @Override
    public <T> T run(Function<DatabaseConnection, T> callback, OnRollback onRollback) {
        db.addRollbackHook(onRollback::execute);
        return db.withConnection(connection -> callback.apply(new Connected(connection)));
    }

    @Override
    public <T> T runInTransaction(Function<DatabaseConnection, T> callback, OnRollback onRollback) {
        return db.inTransaction(() -> db.withConnection(connection -> callback.apply(new Connected(connection))),
                onRollback::execute);
    }

    private final class Connected implements DatabaseConnection {
        private final Connection connection;

        Connected(Connection connection) {
            this.connection = connection;
        }

        @Override
        public <T> SQLQuery<T> select(Expression<T> expression) {
            return new SQLQuery<Void>(connection, configuration).select(expression);
        }

        @Override
        public SQLQuery<Tuple> select(Expression<?>... expressions) {
            return new SQLQuery<Void>(connection, configuration).select(expressions);
        }

        @Override
        public SQLDeleteClause delete(RelationalPath<?> table) {
            return new SQLDeleteClause(connection, configuration, table);
        }

        @Override
        public SQLUpdateClause update(RelationalPath<?> table) {
            return new SQLUpdateClause(connection, configuration, table);
        }

        @Override
        public Connection getJdbcConnection() {
            return connection;
        }
    }
}

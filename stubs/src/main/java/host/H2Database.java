// Part of the host's stand-in for Active Objects and pocketknife-querydsl: the plug-in's H2 database
// and the transaction open on the current thread, shared by host.ActiveObjectsOnH2 and
// host.DatabaseAccessorOnH2. While a transaction is open the thread uses its one connection;
// outside one, each call takes its own autocommitted connection.
package host;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.sql.DataSource;

import net.java.ao.ActiveObjectsException;

import org.h2.jdbcx.JdbcConnectionPool;

public final class H2Database {
    /** Work on a JDBC connection. */
    public interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    private static final class Transaction {
        final Connection connection;
        final List<Runnable> onRollback = new ArrayList<>();

        Transaction(Connection connection) {
            this.connection = connection;
        }
    }

    private final DataSource dataSource;
    private final ThreadLocal<Transaction> current = new ThreadLocal<>();

    public H2Database(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** An in-memory URL needs ;DB_CLOSE_DELAY=-1 so the data outlives each connection. */
    public H2Database(String jdbcUrl) {
        this(JdbcConnectionPool.create(jdbcUrl, "sa", ""));
    }

    /** Runs the work on the thread's transaction connection, or on a new autocommitted one. */
    public <T> T withConnection(SqlWork<T> work) {
        try {
            Transaction tx = current.get();
            if (tx != null) {
                return work.run(tx.connection);
            }
            try (Connection connection = dataSource.getConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    /**
     * Runs the work in the thread's open transaction, or in a new one that is committed when the
     * work returns and rolled back when it throws. onRollback (may be null) runs after a rollback.
     */
    public <T> T inTransaction(Supplier<T> work, Runnable onRollback) {
        Transaction open = current.get();
        if (open != null) {
            addRollbackHook(onRollback);
            return work.get();
        }
        try (Connection connection = dataSource.getConnection()) {
            Transaction tx = new Transaction(connection);
            addRollbackHook(onRollback, tx);
            connection.setAutoCommit(false);
            current.set(tx);
            try {
                T result = work.get();
                connection.commit();
                return result;
            } catch (RuntimeException | Error | SQLException e) {
                try {
                    connection.rollback();
                } catch (SQLException rollbackFailure) {
                    e.addSuppressed(rollbackFailure);
                }
                tx.onRollback.forEach(Runnable::run);
                throw e;
            } finally {
                current.remove();
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    /** Registers work to run if the thread's open transaction (if any) is rolled back. */
    public void addRollbackHook(Runnable onRollback) {
        addRollbackHook(onRollback, current.get());
    }

    private static void addRollbackHook(Runnable onRollback, Transaction tx) {
        if (onRollback != null && tx != null) {
            tx.onRollback.add(onRollback);
        }
    }
}

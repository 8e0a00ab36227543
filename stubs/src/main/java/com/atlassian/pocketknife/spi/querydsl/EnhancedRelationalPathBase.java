// Stand-in for pocketknife-querydsl's com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase:
// a querydsl-sql table whose columns are declared with typed builders (createXxxCol(name)...build()).
package com.atlassian.pocketknife.spi.querydsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * Declares querydsl-sql columns through builders: create...Col sets the path and JDBC type, and
 * only build() adds its metadata to the table, plus a primary key after asPrimaryKey(), which also
 * marks it not null.
 */
public class EnhancedRelationalPathBase<T> extends RelationalPathBase<T> {

    public EnhancedRelationalPathBase(Class<? extends T> type, String tableName) {
        super(type, PathMetadataFactory.forVariable(tableName), "", tableName);
    }

    protected ColumnBuilder<NumberPath<Integer>> createIntegerCol(String name) {
        return new ColumnBuilder<>(createNumber(name, Integer.class), name, Types.INTEGER);
    }

    protected ColumnBuilder<NumberPath<Long>> createLongCol(String name) {
        return new ColumnBuilder<>(createNumber(name, Long.class), name, Types.BIGINT);
    }

    protected ColumnBuilder<StringPath> createStringCol(String name) {
        return new ColumnBuilder<>(createString(name), name, Types.VARCHAR);
    }

    protected ColumnBuilder<BooleanPath> createBooleanCol(String name) {
        return new ColumnBuilder<>(createBoolean(name), name, Types.BOOLEAN);
    }

    /** Declares one column: its path, whether it is the primary key and whether it is not null. */
    public class ColumnBuilder<P extends Path<?>> {
        private final P path;
        private ColumnMetadata metadata;
        private boolean primaryKey;

        ColumnBuilder(P path, String name, int jdbcType) {
            this.path = path;
            this.metadata = ColumnMetadata.named(name).ofType(jdbcType);
        }

        public ColumnBuilder<P> asPrimaryKey() {
            primaryKey = true;
            return notNull();
        }

        public ColumnBuilder<P> notNull() {
            metadata = metadata.notNull();
            return this;
        }

        public P build() {
            EnhancedRelationalPathBase.this.addMetadata(path, metadata);
            if (primaryKey) {
                EnhancedRelationalPathBase.this.createPrimaryKey(path);
            }
            return path;
        }
    }
}

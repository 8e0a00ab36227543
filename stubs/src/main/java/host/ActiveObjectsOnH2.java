// Part of the host's stand-in for Active Objects: com.atlassian.activeobjects.external.ActiveObjects
// over JDBC on H2. It creates the tables of the given entity interfaces and hands out entities as
// java.lang.reflect.Proxy instances of those interfaces.
// Naming: table AO_CD67B0_<entity name or @Table value, upper snake case>; column <property, upper
// snake case> or the @Accessor/@Mutator value; a reference to another entity is <PROPERTY>_ID; ID is
// generated. Entity getters read the row as loaded, setters change it until save(); an array getter
// reads the rows of the other entity that reference this one.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.java.ao.Accessor;
import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

public final class ActiveObjectsOnH2 implements ActiveObjects {
    /** The plug-in's table prefix, as its querydsl classes (model/querydsl) name the tables. */
    public static final String TABLE_PREFIX = "AO_CD67B0_";

    private final H2Database db;
    private final Map<Class<?>, EntityInfo> infos = new ConcurrentHashMap<>();

    /** Creates the tables (and indexes) of the entity interfaces that do not exist yet. */
    public ActiveObjectsOnH2(H2Database db, Collection<? extends Class<?>> entityTypes) {
        this.db = db;
        // Tables that already exist are left as they are, so a column added to an entity later
        // never reaches them, unlike Active Objects, whose schema migration adds it.
        for (Class<?> type : entityTypes) {
            createTable(info(type));
        }
    }

    public H2Database getDatabase() {
        return db;
    }

    // ---- schema -------------------------------------------------------------------------------

    private static final class Column {
        final String name;
        Class<?> javaType;
        boolean notNull;
        boolean unique;
        boolean indexed;
        int length = 255;

        Column(String name, Class<?> javaType) {
            this.name = name;
            this.javaType = javaType;
        }
    }

    private static final class EntityInfo {
        final Class<?> type;
        final String table;
        final Map<String, Column> columns = new LinkedHashMap<>();
        final Map<String, Column> byMethod = new HashMap<>();
        final Map<String, Class<?>> oneToMany = new HashMap<>();

        EntityInfo(Class<?> type) {
            this.type = type;
            Table table = type.getAnnotation(Table.class);
            this.table = TABLE_PREFIX + upperSnake(table != null ? table.value() : type.getSimpleName());
            for (Method m : type.getMethods()) {
                if (m.getDeclaringClass() == RawEntity.class || m.getDeclaringClass() == Entity.class
                        || m.isDefault() || Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                String n = m.getName();
                Class<?> ret = m.getReturnType();
                boolean getter = m.getParameterCount() == 0 && ret != void.class;
                // Every getter that returns an entity array counts as one-to-many and @ManyToMany
                // is not read, unlike Active Objects, which reads such a getter through the join
                // entity that annotation names.
                if (getter && ret.isArray() && RawEntity.class.isAssignableFrom(ret.getComponentType())) {
                    oneToMany.put(n, ret.getComponentType());
                    continue;
                }
                String property;
                Class<?> javaType;
                String explicit = null;
                if (getter && n.startsWith("get") && n.length() > 3) {
                    property = n.substring(3);
                    javaType = ret;
                } else if (getter && n.startsWith("is") && n.length() > 2 && (ret == boolean.class || ret == Boolean.class)) {
                    property = n.substring(2);
                    javaType = ret;
                } else if (m.getParameterCount() == 1 && ret == void.class && n.startsWith("set") && n.length() > 3) {
                    property = n.substring(3);
                    javaType = m.getParameterTypes()[0];
                } else {
                    continue;
                }
                // @Ignore and @Default are not read: an ignored getter or setter still becomes a
                // column, and a @Default value never becomes a column default, unlike Active
                // Objects.
                if (m.isAnnotationPresent(Accessor.class)) {
                    explicit = m.getAnnotation(Accessor.class).value();
                } else if (m.isAnnotationPresent(Mutator.class)) {
                    explicit = m.getAnnotation(Mutator.class).value();
                }
                // A getter that returns an entity always maps to a reference column on this table;
                // @OneToOne is not read, unlike Active Objects, which reads such a getter from the
                // other table's reference to this one.
                boolean reference = RawEntity.class.isAssignableFrom(javaType);
                String name = explicit != null ? explicit : upperSnake(property) + (reference ? "_ID" : "");
                Column c = columns.computeIfAbsent(name, k -> new Column(k, javaType));
                if (getter) {
                    c.javaType = javaType;
                }
                c.notNull |= m.isAnnotationPresent(NotNull.class);
                c.unique |= m.isAnnotationPresent(Unique.class);
                c.indexed |= m.isAnnotationPresent(Indexed.class);
                if (m.isAnnotationPresent(StringLength.class)) {
                    c.length = m.getAnnotation(StringLength.class).value();
                }
                byMethod.put(n, c);
            }
        }
    }

    private EntityInfo info(Class<?> type) {
        return infos.computeIfAbsent(type, EntityInfo::new);
    }

    static String upperSnake(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (i > 0 && Character.isUpperCase(ch)) {
                char prev = s.charAt(i - 1);
                boolean nextLower = i + 1 < s.length() && Character.isLowerCase(s.charAt(i + 1));
                if (Character.isLowerCase(prev) || Character.isDigit(prev) || (Character.isUpperCase(prev) && nextLower)) {
                    b.append('_');
                }
            }
            b.append(Character.toUpperCase(ch));
        }
        return b.toString();
    }

    private static String q(String identifier) {
        return '"' + identifier + '"';
    }

    private static String sqlType(Column c) {
        // Float, Short, URL and other types that Active Objects maps have no branch here and reach
        // the exception below.
        Class<?> t = c.javaType;
        if (RawEntity.class.isAssignableFrom(t) || t == Integer.class || t == int.class) {
            return "INTEGER";
        } else if (t == String.class) {
            return c.length == StringLength.UNLIMITED ? "CLOB" : "VARCHAR(" + c.length + ")";
        } else if (t.isEnum()) {
            return "VARCHAR(255)";
        } else if (t == Long.class || t == long.class) {
            return "BIGINT";
        } else if (t == Boolean.class || t == boolean.class) {
            return "BOOLEAN";
        } else if (t == Double.class || t == double.class) {
            return "DOUBLE PRECISION";
        } else if (t == java.util.Date.class) {
            return "TIMESTAMP";
        }
        throw new IllegalArgumentException("No column type for " + t.getName() + " (" + c.name + ")");
    }

    private void createTable(EntityInfo info) {
        List<String> ddl = new ArrayList<>();
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(info.table))
                .append(" (\"ID\" INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY");
        for (Column c : info.columns.values()) {
            // References become plain INTEGER columns with no foreign key, so deleting a row that
            // others still reference succeeds here, where the foreign key Active Objects creates
            // would reject it.
            create.append(", ").append(q(c.name)).append(' ').append(sqlType(c)).append(c.unique ? " UNIQUE" : "");
            if (c.indexed) {
                ddl.add("CREATE INDEX IF NOT EXISTS " + q("IX_" + info.table + "_" + c.name) + " ON " + q(info.table) + " (" + q(c.name) + ")");
            }
        }
        ddl.add(0, create.append(')').toString());
        Indexes indexes = info.type.getAnnotation(Indexes.class);
        for (Index index : indexes == null ? new Index[0] : indexes.value()) {
            String columns = Arrays.stream(index.methodNames()).map(m -> q(info.byMethod.get(m).name)).collect(Collectors.joining(", "));
            ddl.add("CREATE INDEX IF NOT EXISTS " + q("IX_" + info.table + "_" + index.name()) + " ON " + q(info.table) + " (" + columns + ")");
        }
        db.withConnection(connection -> {
            for (String sql : ddl) {
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.execute();
                }
            }
            return null;
        });
    }

    // ---- values -------------------------------------------------------------------------------

    /** A Java value as it is stored: enums by name, entities by ID, dates as timestamps. */
    private static Object toJdbc(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof RawEntity) {
            return handler(value).id;
        } else if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object fromJdbc(Object raw, Class<?> type) {
        if (raw == null) {
            if (type == boolean.class) {
                return false;
            } else if (type == int.class) {
                return 0;
            } else if (type == long.class) {
                return 0L;
            } else if (type == double.class) {
                return 0d;
            }
            return null;
        } else if (RawEntity.class.isAssignableFrom(type)) {
            return get((Class) type, ((Number) raw).intValue());
        } else if (type == Integer.class || type == int.class) {
            return ((Number) raw).intValue();
        } else if (type == Long.class || type == long.class) {
            return ((Number) raw).longValue();
        } else if (type == Double.class || type == double.class) {
            return ((Number) raw).doubleValue();
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, raw.toString());
        } else if (type == java.util.Date.class) {
            return new java.util.Date(((java.util.Date) raw).getTime());
        }
        return raw;
    }

    private static void bind(PreparedStatement ps, List<?> params) throws java.sql.SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, toJdbc(params.get(i)));
        }
    }

    private static void checkNotNull(EntityInfo info, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Column c = info.columns.get(e.getKey());
            if (c != null && c.notNull && e.getValue() == null) {
                throw new IllegalArgumentException("Column " + c.name + " of " + info.table + " is @NotNull");
            }
        }
    }

    // ---- entities -----------------------------------------------------------------------------

    private static Handler handler(Object entity) {
        return (Handler) Proxy.getInvocationHandler(entity);
    }

    private final class Handler implements InvocationHandler {
        final EntityInfo info;
        final int id;
        final Map<String, Object> values;
        final Map<String, Object> changed = new LinkedHashMap<>();

        Handler(EntityInfo info, int id, Map<String, Object> values) {
            this.info = info;
            this.id = id;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            int argc = args == null ? 0 : args.length;
            if (method.getDeclaringClass() == Object.class) {
                switch (name) {
                    case "equals":
                        return args[0] instanceof RawEntity && Proxy.isProxyClass(args[0].getClass())
                                && Proxy.getInvocationHandler(args[0]) instanceof Handler
                                && handler(args[0]).info.type == info.type && handler(args[0]).id == id;
                    case "hashCode":
                        return info.type.hashCode() * 31 + id;
                    default:
                        return info.type.getSimpleName() + "{ID=" + id + "}";
                }
            }
            if (name.equals("getID") && argc == 0) {
                return id;
            } else if (name.equals("save") && argc == 0) {
                save(this);
                return null;
            }
            Class<?> many = info.oneToMany.get(name);
            if (many != null) {
                return referencing(many, info.type, id);
            }
            Column c = info.byMethod.get(name);
            if (c == null) {
                throw new UnsupportedOperationException(info.type.getName() + "." + name);
            }
            if (argc == 1) {
                changed.put(c.name, toJdbc(args[0]));
                return null;
            }
            return fromJdbc(changed.containsKey(c.name) ? changed.get(c.name) : values.get(c.name), method.getReturnType());
        }
    }

    /** The rows of manyType whose reference column to oneType holds id. */
    private Object[] referencing(Class<?> manyType, Class<?> oneType, int id) {
        EntityInfo many = info(manyType);
        Column ref = many.columns.values().stream()
                .filter(c -> RawEntity.class.isAssignableFrom(c.javaType) && c.javaType.isAssignableFrom(oneType))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(manyType.getName() + " has no reference to " + oneType.getName()));
        return query(manyType, "SELECT * FROM " + q(many.table) + " WHERE " + q(ref.name) + " = ? ORDER BY \"ID\"",
                Collections.singletonList(id));
    }

    private void save(Handler h) {
        if (h.changed.isEmpty()) {
            return;
        }
        checkNotNull(h.info, h.changed);
        String sets = h.changed.keySet().stream().map(k -> q(k) + " = ?").collect(Collectors.joining(", "));
        List<Object> params = new ArrayList<>(h.changed.values());
        params.add(h.id);
        update("UPDATE " + q(h.info.table) + " SET " + sets + " WHERE \"ID\" = ?", params);
        h.values.putAll(h.changed);
        h.changed.clear();
    }

    @SuppressWarnings("unchecked")
    private <T> T[] query(Class<T> type, String sql, List<?> params) {
        EntityInfo info = info(type);
        List<Object> rows = db.withConnection(connection -> {
            List<Object> result = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> values = new HashMap<>();
                        for (Column c : info.columns.values()) {
                            values.put(c.name, c.javaType == String.class ? rs.getString(c.name) : rs.getObject(c.name));
                        }
                        Handler h = new Handler(info, rs.getInt("ID"), values);
                        result.add(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, h));
                    }
                }
            }
            return result;
        });
        return rows.toArray((T[]) Array.newInstance(type, rows.size()));
    }

    private int update(String sql, List<?> params) {
        return db.withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    /** FROM, JOIN and WHERE of a query on the type's table, with the where parameters added to params. */
    private String fromWhere(Class<?> type, Query query, List<Object> params) {
        Class<?> main = query.getFrom() != null ? query.getFrom() : type;
        StringBuilder sql = new StringBuilder(" FROM ").append(tableWithAlias(main, query));
        for (Map.Entry<Class<?>, String> join : query.getJoins()) {
            sql.append(" JOIN ").append(tableWithAlias(join.getKey(), query)).append(" ON ").append(join.getValue());
        }
        if (query.getWhereClause() != null) {
            sql.append(" WHERE ").append(query.getWhereClause());
            params.addAll(Arrays.asList(query.getWhereParams()));
        }
        return sql.toString();
    }

    private String tableWithAlias(Class<?> type, Query query) {
        String alias = query.getAlias(type);
        return q(info(type).table) + (alias != null ? " " + alias : "");
    }

    // ---- ActiveObjects ------------------------------------------------------------------------

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return count(type, Query.select());
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT COUNT(*)" + fromWhere(type, query, params);
        return db.withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getInt(1);
                }
            }
        });
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return count(type, Query.select().where(criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DBParam param : params) {
            values.put(param.getField(), param.getValue());
        }
        return create(type, values);
    }

    /** Creating with no values at all is allowed: the caller fills the entity and saves it. */
    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        EntityInfo info = info(type);
        if (!params.isEmpty()) {
            for (Column c : info.columns.values()) {
                if (c.notNull && params.get(c.name) == null) {
                    throw new IllegalArgumentException("Column " + c.name + " of " + info.table + " is @NotNull");
                }
            }
        }
        String sql = params.isEmpty()
                ? "INSERT INTO " + q(info.table) + " DEFAULT VALUES"
                : "INSERT INTO " + q(info.table) + " (" + params.keySet().stream().map(ActiveObjectsOnH2::q).collect(Collectors.joining(", "))
                        + ") VALUES (" + String.join(", ", Collections.nCopies(params.size(), "?")) + ")";
        List<Object> values = new ArrayList<>(params.values());
        int id = db.withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql, new String[]{"ID"})) {
                bind(ps, values);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    return keys.getInt(1);
                }
            }
        });
        return type.cast(getOne(type, id));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            Handler h = handler(entity);
            update("DELETE FROM " + q(h.info.table) + " WHERE \"ID\" = ?", Collections.singletonList(h.id));
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return update("DELETE FROM " + q(info(type).table) + " WHERE " + criteria, Arrays.asList(parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        List<Object> params = new ArrayList<>();
        Class<?> main = query.getFrom() != null ? query.getFrom() : type;
        String alias = query.getAlias(main);
        StringBuilder sql = new StringBuilder("SELECT ").append(alias != null ? alias : q(info(main).table)).append(".*")
                .append(fromWhere(type, query, params));
        if (query.getOrder() != null) {
            sql.append(" ORDER BY ").append(query.getOrder());
        }
        if (query.getOffset() >= 0) {
            sql.append(" OFFSET ? ROWS");
            params.add(query.getOffset());
        }
        if (query.getLimit() >= 0) {
            sql.append(" FETCH FIRST ? ROWS ONLY");
            params.add(query.getLimit());
        }
        return query(type, sql.toString(), params);
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return getOne(type, key);
    }

    private <T> T getOne(Class<T> type, Object key) {
        T[] found = query(type, "SELECT * FROM " + q(info(type).table) + " WHERE \"ID\" = ?", Collections.singletonList(key));
        return found.length > 0 ? found[0] : null;
    }

    /** The entities of the keys that exist, in the order of the keys. */
    @SafeVarargs
    @Override
    @SuppressWarnings("unchecked")
    public final <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys) {
        if (keys.length == 0) {
            return (T[]) Array.newInstance(type, 0);
        }
        String marks = String.join(", ", Collections.nCopies(keys.length, "?"));
        Map<Integer, T> byId = new HashMap<>();
        for (T entity : query(type, "SELECT * FROM " + q(info(type).table) + " WHERE \"ID\" IN (" + marks + ")", Arrays.asList(keys))) {
            byId.put(handler(entity).id, entity);
        }
        List<T> result = new ArrayList<>();
        for (K key : keys) {
            T entity = key == null ? null : byId.get(((Number) key).intValue());
            if (entity != null) {
                result.add(entity);
            }
        }
        return result.toArray((T[]) Array.newInstance(type, result.size()));
    }

    @Override
    public <T> T executeInTransaction(Supplier<T> work) {
        return db.inTransaction(work, null);
    }
}

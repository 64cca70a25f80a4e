// Stand-in for Confluence's ActiveObjects service: ActiveObjects 1.5.0 on an in-memory H2 database,
// with Atlassian's table and column names, the entities migrated at start.
package com.atlassian.activeobjects.external;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.UUID;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;
import org.h2.jdbcx.JdbcDataSource;

public class ActiveObjects {
    private final EntityManager entityManager;

    @SafeVarargs
    public ActiveObjects(Class<? extends RawEntity<?>>... entities) {
        JdbcDataSource h2 = new JdbcDataSource();
        // Each instance has its own in-memory H2 database, kept by DB_CLOSE_DELAY=-1 until the JVM
        // exits, whereas Confluence's ActiveObjects stores entities in the product's database.
        h2.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DisposableDataSource.class},
                (proxy, method, args) -> method.getName().equals("dispose") ? null : method.invoke(h2, args));
        NameConverters names = new NameConverters() {
            // A fixed table prefix, where Confluence derives the prefix from the plugin key.
            private final TableNameConverter tables = new AtlassianTableNameConverter(name -> "AO_5E4D2C_" + name);
            private final FieldNameConverter fields = new AtlassianFieldNameConverter();

            public TableNameConverter getTableNameConverter() { return tables; }
            public FieldNameConverter getFieldNameConverter() { return fields; }
            public SequenceNameConverter getSequenceNameConverter() { return new AtlassianSequenceNameConverter(); }
            public TriggerNameConverter getTriggerNameConverter() { return new AtlassianTriggerNameConverter(); }
            public IndexNameConverter getIndexNameConverter() { return new AtlassianIndexNameConverter(); }
            public UniqueNameConverter getUniqueNameConverter() { return new AtlassianUniqueNameConverter(); }
        };
        entityManager = new EntityManager(new H2DatabaseProvider(dataSource), new EntityManagerConfiguration() {
            public boolean useWeakCache() { return false; }
            public NameConverters getNameConverters() { return names; }
            public SchemaConfiguration getSchemaConfiguration() { return new DefaultSchemaConfiguration(); }
            public EntityInfoResolverFactory getEntityInfoResolverFactory() { return new SimpleEntityInfoResolverFactory(); }
        });
        run(() -> { entityManager.migrate(entities); return null; });
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return run(() -> entityManager.create(type, params));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return run(() -> entityManager.find(type));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return run(() -> entityManager.find(type, query));
    }

    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return run(() -> entityManager.count(type, query));
    }

    public void delete(RawEntity<?>... entities) {
        run(() -> { entityManager.delete(entities); return null; });
    }

    private interface Call<T> {
        T call() throws SQLException;
    }

    private static <T> T run(Call<T> call) {
        try {
            return call.call();
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }
}

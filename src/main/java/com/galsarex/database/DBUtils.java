/*
 * Opens a Nutz Dao on a JDBC URL and creates missing tables from SQL scripts on the classpath. It
 * fails with a business exception when a script is absent or cannot be read.
 */
package com.galsarex.database;

import com.galsarex.utils.common.Exceptions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.impl.NutDao;
import org.nutz.dao.impl.SimpleDataSource;

public class DBUtils {

    public static Dao initDao(String url) {
        SimpleDataSource dataSource = new SimpleDataSource();
        dataSource.setJdbcUrl(url);
        return new NutDao(dataSource);
    }

    /**
     * Creates each table that does not exist yet from its schema, the resource sql/NAME.sql.
     */
    public static void createTables(Dao dao, String... tables) {
        for (String table : tables) {
            // Existing tables are skipped, so the call can be repeated at every start without
            // touching their data.
            if (dao.exists(table)) continue;
            try (InputStream in = DBUtils.class.getClassLoader().getResourceAsStream("sql/" + table + ".sql")) {
                if (in == null) throw new Exceptions.BusinessException("No schema for table " + table);
                // The whole script is read as UTF-8 and handed to the Dao as a single SQL object.
                dao.execute(Sqls.create(IOUtils.toString(in, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new Exceptions.BusinessException(e);
            }
        }
    }
}

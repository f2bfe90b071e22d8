/*
 * Stores records keyed by a string primary key through a DAO built from the url_watchman entry of
 * the JDBC config. save reads first and then inserts or updates; update writes without that check.
 */
package com.kber.commons;

import com.galsarex.database.AbstractDBManager;
import com.galsarex.database.DBUtils;
import com.galsarex.enums.common.Config;
import com.galsarex.utils.common.Tools;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.kber.commons.model.PrimaryKey;

/**
 * Keeps records by their primary key in the program's database: the action logs and the one-time job logs.
 */
@Singleton
public class DBManager extends AbstractDBManager {

    @Inject
    public void initDataSource() {
        dao = DBUtils.initDao(Tools.loadPropCfg(Config.JDBC).get("url_watchman"));
        DBUtils.createTables(dao, "action_log", "one_time_job_log");
    }

    public <T extends PrimaryKey> T readById(String id, Class<T> clazz) {
        return dao.fetch(clazz, id);
    }

    public <T extends PrimaryKey> void save(T record, Class<T> clazz) {
        // One extra read per save chooses between insert and update, so saving the same key twice
        // updates the row rather than inserting it again.
        if (readById(record.getPK(), clazz) == null) {
            dao.insert(record);
        } else {
            dao.update(record);
        }
    }

    public <T extends PrimaryKey> void delete(String id, Class<T> clazz) {
        dao.delete(clazz, id);
    }

    public <T extends PrimaryKey> void update(T record, Class<T> clazz) {
        dao.update(record);
    }
}

/*
 * Gives database managers query and count over a Nutz Dao, which each subclass must assign before
 * calling either method.
 */
package com.galsarex.database;

import java.util.List;

import org.nutz.dao.Condition;
import org.nutz.dao.Dao;

public abstract class AbstractDBManager {

    protected Dao dao;

    public <T> List<T> query(Class<T> clazz, Condition cnd) {
        return dao.query(clazz, cnd);
    }

    public int count(Class<?> clazz, Condition cnd) {
        return dao.count(clazz, cnd);
    }
}

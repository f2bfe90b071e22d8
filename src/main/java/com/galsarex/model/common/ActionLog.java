/*
 * Maps a row of the action_log table, keyed by an action id, that holds the day the action last
 * ran.
 */
package com.galsarex.model.common;

import com.galsarex.utils.common.DateHelper;
import com.kber.commons.model.PrimaryKey;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * The last day an action was done, so that it is not done twice.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Table("action_log")
public class ActionLog extends PrimaryKey {
    @Name
    private String id;
    /**
     * yyyy-MM-dd
     */
    @Column
    private String lasttime;

    /**
     * Construction only stamps today's date; nothing is stored by this constructor.
     */
    public ActionLog(String id) {
        this.id = id;
        this.lasttime = DateHelper.today();
    }

    /**
     * The name column doubles as the primary key that getPK reports.
     */
    @Override
    public String getPK() {
        return id;
    }
}

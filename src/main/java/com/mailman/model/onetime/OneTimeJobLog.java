/*
 * A row of one_time_job_log, keyed by an id that is also the primary key DBManager uses. Its
 * lasttime records the day, taken from DateHelper.today(), on which that one-time job ran.
 */
package com.mailman.model.onetime;

import com.galsarex.utils.common.DateHelper;
import com.kber.commons.model.PrimaryKey;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * A job that is done once per installation, and the day it was done.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Table("one_time_job_log")
public class OneTimeJobLog extends PrimaryKey {
    @Name
    private String id;
    @Column
    private String lasttime;

    /**
     * Stamps today as the run day. The no-argument constructor leaves lasttime null.
     */
    public OneTimeJobLog(String id) {
        this.id = id;
        this.lasttime = DateHelper.today();
    }

    @Override
    public String getPK() {
        return id;
    }
}

/*
 * Holds one account's disbursement amounts and balances as strings, each empty until set; Lombok
 * generates its accessors.
 */
package com.galsarex.model.watchdog;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.time.DateFormatUtils;

@Data
public class Disburse {
	private int id;
	private int accountId;
	/**
	 * Stamped with today's date as yyyy-MM-dd at construction.
	 */
	private String date = DateFormatUtils.format(new Date(), "yyyy-MM-dd");
	private String disburse = "";
	private String disburseUSD = "";
	private String balance = "";
	private String unavailableBalance = "";
	private String disburseDate = "";

	public Disburse(int accountIdFromDB) {
		this.accountId = accountIdFromDB;
	}

}

/*
 * Maps one account's seller-health figures onto a health_report table row and then onto a display
 * row. The summary constructor copies the long-term defect rate, the first rating's positive
 * share, and the weekly cancel, late-shipment, refund and late-response rates. toArray formats
 * these as percentages in the order that COLUMNS and WIDTHS describe.
 */
package com.galsarex.model.watchdog;

import static com.galsarex.ui.utils.UIText.label;

import com.galsarex.ui.model.ArrayConvertable;
import com.galsarex.util.watchdog.Utility;
import com.galsarex.utils.common.DateHelper;
import com.kber.commons.model.PrimaryKey;

import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("health_report")
public class HealthReport extends PrimaryKey implements ArrayConvertable {
	@Name
	private String id;
	/**
	 * 账号编码
	 */
	@Column
	private String accountno;

	/**
	 * 国别
	 */
	@Column
	private String country;

	@Column
	private String email;

	/**
	 * 好评率
	 */
	@Column
	private float rating;

	/**
	 * order defect rate
	 */
	@Column
	private float odr;

	/**
	 * 取消订单率
	 */
	@Column
	private float cancel;

	/**
	 * 延迟发货率
	 */
	@Column
	private float lateshipment;

	/**
	 * 退货率
	 */
	@Column
	private float refund;

	/**
	 * 延迟回复率，无数据时为 -1
	 */
	@Column
	private float lateresponse;

	@Column
	private String checkday;

	/**
	 * 检查时间
	 */
	@Column
	private Date checktime;

	/**
	 * Header labels for the cells from toArray. Index i of COLUMNS, WIDTHS and toArray must match,
	 * so reordering one means reordering all three.
	 */
	public static final String[] COLUMNS = { 
			label("label.healthcheck.column.account"),
			label("label.healthcheck.column.nation"),
			label("label.healthcheck.column.seller"),
			label("label.healthcheck.column.odr"), 
			label("label.healthcheck.column.rating"),
			label("label.healthcheck.column.cancelrate"),
			label("label.healthcheck.column.lateshipment"),
			label("label.healthcheck.column.refundrate"),
			label("label.healthcheck.column.lateresponse"), 
			label("label.healthcheck.column.checktime") };

	/**
	 * One width per label in COLUMNS.
	 */
	public static final int[] WIDTHS = { 60, 70, 175, 80, 80, 120, 150, 100, 150, 150 };

	/**
	 * Needs seller, a non-empty ratings array, and non-null defect-rate, cancel, late-shipment and
	 * refund figures; only late response may be absent.
	 */
	public HealthReport(HealthSummary summary) {
		this.accountno = summary.id;
		this.country = summary.country.name();
		this.email = summary.seller.getEmail();
		this.rating = summary.ratings[0].getPositive();
		this.odr = summary.orderDefectRate.getLongTerm().getPercentage();
		this.cancel = summary.preFulfillmentCancel.getWeekly().getPercentage();
		this.lateshipment = summary.lateShipment.getWeekly().getPercentage();
		this.refund = summary.refund.getWeekly().getPercentage();
		if (summary.lateResponse == null || summary.lateResponse.getWeekly() == null)
			this.lateresponse = -1;
		else
			this.lateresponse = summary.lateResponse.getWeekly().getPercentage();
	}

	/**
	 * Leaves every field at its default; only the summary constructor fills the metrics.
	 */
	public HealthReport() {
		super();
	}

	@Override
	public String getPK() {
		return id;
	}

	@Override
	public Object[] toArray() {
		// Checkday and id are left out, and a lateresponse of -1 goes to Utility.percentage
		// unchanged.
		return new Object[] { getAccountno(), getCountry(), getEmail(), Utility.percentage(getOdr()),
				Utility.percentage(getRating()), Utility.percentage(getCancel()),
				Utility.percentage(getLateshipment()), Utility.percentage(getRefund()),
				Utility.percentage(getLateresponse()), DateHelper.toDateTime(getChecktime()) };
	}

}

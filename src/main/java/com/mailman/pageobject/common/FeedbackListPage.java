/*
 * Counts positive, neutral and negative ratings in a feedback list, starting from whatever page
 * the WebDriver currently shows. Each page's source is parsed with jsoup, and its rows are sorted
 * by date and rating into one FeedbackCount. The driver then follows the next link until an older
 * row appears, there is no next link, or 20 pages have been read.
 */
package com.mailman.pageobject.common;

import com.galsarex.enums.common.ConfigEnums;
import com.galsarex.enums.common.Country;
import com.galsarex.model.common.Account;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.Tools;
import com.google.inject.Singleton;
import com.mailman.model.feedback.FeedbackCount;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The list of all feedback, newest first: counts the ratings of a period.
 */
@Singleton
public class FeedbackListPage {

    private static final Logger LOGGER = LoggerFactory.getLogger(FeedbackListPage.class);

    /**
     * Counts the feedback of the period that ends on the date, reading the pages the driver is on and after.
     */
    public FeedbackCount statistic(WebDriver driver, String context, Country country, Account seller, Date date,
                                   ConfigEnums.DateRange range) {
        // The period starts at midnight, range.days() before the day of the date. For example, 30
        // days from 2026-11-30 15:00 gives 2026-10-31 00:00.
        Date from = DateUtils.addDays(DateUtils.truncate(date, java.util.Calendar.DATE), -range.days());
        // European marketplaces are all read with the UK date format.
        Country format = country.europe() ? Country.UK : country;
        FeedbackCount count = new FeedbackCount();
        for (int page = 0; page < 20; page++) {
            Document doc = Jsoup.parse(driver.getPageSource(), driver.getCurrentUrl());
            boolean older = false;
            // Rows are newest first, so the first row older than the period means every later row
            // is older too. The flag then also ends the paging after this page.
            for (Element row : doc.select("#feedback-list tbody tr")) {
                Date day = DateHelper.getBeginDate(row.select("td.feedback-date").text(), format);
                if (day.before(from)) {
                    older = true;
                    break;
                }
                // Rows newer than the given date, compared with the date itself and not its
                // truncated day, are skipped but do not stop the walk.
                if (day.after(date)) continue;
                int rating = Tools.toInt(row.select("td.feedback-rating").text());
                // Ratings 4 and up are positive, 3 is neutral, and any other value counts as
                // negative.
                if (rating >= 4) count.setPositive(count.getPositive() + 1);
                else if (rating == 3) count.setNeutral(count.getNeutral() + 1);
                else count.setNegative(count.getNegative() + 1);
            }
            Element next = doc.select("a.feedback-next").first();
            if (older || next == null) break;
            // jsoup's absolute URL is used when it can resolve one, otherwise the raw href.
            driver.get(next.absUrl("href").isEmpty() ? next.attr("href") : next.absUrl("href"));
        }
        LOGGER.info("{} feedback of {} days: {}", context, range.days(), count);
        return count;
    }
}

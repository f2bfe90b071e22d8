package com.galsarex.service.sellerhunt;

import com.galsarex.model.sellerhunt.Rating;
import com.galsarex.utils.common.RegexUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser {

    /**
     * @return the text of the first selector that gives a non-blank one, blank when none does
     */
    public static String text(Element element, String... selectors) {
        for (String selector : selectors) {
            String text = element.select(selector).text().trim();
            if (StringUtils.isNotBlank(text)) return text;
        }
        return "";
    }

    public static List<String> texts(Elements elements) {
        List<String> texts = new ArrayList<>();
        for (Element element : elements) {
            texts.add(element.text().trim());
        }
        return texts;
    }

    /**
     * @return the texts of every element that any selector finds, joined by spaces
     */
    public static String texts(Element element, String... selectors) {
        List<String> texts = new ArrayList<>();
        for (String selector : selectors) {
            texts.addAll(texts(element.select(selector)));
        }
        return StringUtils.join(texts, " ").trim();
    }

    public static boolean anyExist(Element element, String... selectors) {
        for (String selector : selectors) {
            if (!element.select(selector).isEmpty()) return true;
        }
        return false;
    }

    /**
     * @return the elements of the first selector that finds any
     */
    public static Elements elements(Element element, String... selectors) {
        for (String selector : selectors) {
            Elements elements = element.select(selector);
            if (!elements.isEmpty()) return elements;
        }
        return new Elements();
    }

    /**
     * Reads the feedback rating table of the feedback manager: the positive share and the count of the last
     * 30 days, 90 days, 12 months and the lifetime, in that order.
     */
    public static Rating[] parseRatings(Document doc) {
        Elements tables = doc.select("table:has(tr:matches(^\\s*Positive)):has(tr:matches(^\\s*Count))");
        if (tables.isEmpty()) {
            throw new IllegalStateException("Feedback rating table not found on page: " + doc.title());
        }
        Element table = tables.first();
        Elements positives = table.select("tr:matches(^\\s*Positive)").first().select("td");
        Elements counts = table.select("tr:matches(^\\s*Count)").first().select("td");
        Rating[] ratings = new Rating[4];
        for (int i = 0; i < ratings.length; i++) {
            Rating rating = new Rating();
            int column = i + 1;
            if (column < positives.size() && column < counts.size()) {
                String percent = RegexUtils.getMatched(positives.get(column).text(), "[0-9]+(\\.[0-9]+)?");
                rating.setPositive(NumberUtils.toFloat(percent));
                rating.setCount(NumberUtils.toInt(counts.get(column).text().replaceAll("[^0-9]", "")));
                rating.setPositiveCount(Math.round(rating.getCount() * rating.getPositive() / 100));
            }
            ratings[i] = rating;
        }
        return ratings;
    }
}

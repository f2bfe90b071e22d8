package com.mailman.pageobject.common;

import com.galsarex.enums.common.Country;
import com.galsarex.utils.common.Exceptions;
import com.galsarex.utils.common.PageUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.commons.io.FileUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Seller Central page whose reports are downloaded with the browser's session.
 */
public abstract class AbstractReportPage {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractReportPage.class);

    public enum Report {
        Refund, Finance, Order, VAT;

        /**
         * @return the folder, under the program's folder, that keeps the downloaded reports of the kind
         */
        public String directory() {
            File folder = new File(System.getProperty("user.dir"), "report/" + name());
            folder.mkdirs();
            return folder.getAbsolutePath();
        }
    }

    protected abstract Report getReportType();

    /**
     * @return the path of the report page under Seller Central
     */
    protected abstract String getUrlTemplate();

    /**
     * Presses what requests the report.
     */
    protected abstract void click(WebDriver driver);

    public void execute(WebDriver driver, Country country) {
        driver.get(country.sellerBaseUrl() + getUrlTemplate());
        click(driver);
    }

    /**
     * Downloads the address with the browser's cookies into the report folder.
     *
     * @return the path of the file
     */
    public String downloadFile(String url, Country country, WebDriver driver, String fileName) {
        String address = URI.create(driver.getCurrentUrl()).resolve(url).toString();
        File file = new File(getReportType().directory(), fileName);
        try {
            Connection.Response response = Jsoup.connect(address).cookies(PageUtils.getCookies(driver))
                    .ignoreContentType(true).maxBodySize(0).timeout(120000).execute();
            FileUtils.writeByteArrayToFile(file, response.bodyAsBytes());
        } catch (IOException e) {
            throw new Exceptions.BusinessException("Unable to download " + address + " of " + country.name() + ": " + e.getMessage());
        }
        LOGGER.info("Downloaded {} of {}", file.getName(), country.name());
        return file.getAbsolutePath();
    }
}

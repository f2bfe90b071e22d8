package com.galsarex.service.common;

import com.alibaba.fastjson.JSON;
import com.galsarex.enums.common.Directory;
import com.galsarex.model.common.Account;
import com.galsarex.utils.common.PageUtils;
import com.galsarex.utils.common.Tools;
import com.google.inject.Singleton;

import java.io.File;
import java.util.Map;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the session cookies of each seller's last sign-in, so that the browser is known to Amazon next time.
 */
@Singleton
public class SidManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SidManager.class);

    private File file(Account seller) {
        return new File(Directory.Tmp.path(), "sid_" + seller.key() + ".json");
    }

    public void save(WebDriver driver, Account seller) {
        Tools.writeStringToFile(file(seller), JSON.toJSONString(PageUtils.getCookies(driver)));
    }

    /**
     * Gives the current page's site the seller's saved cookies.
     */
    public void setTrusted(WebDriver driver, Account seller) {
        File file = file(seller);
        if (!file.exists()) {
            LOGGER.info("No saved session of {}", seller.key());
            return;
        }
        Map<String, String> cookies = JSON.parseObject(Tools.readFile(file), Map.class);
        cookies.forEach((name, value) -> driver.manage().addCookie(new Cookie(name, value)));
        driver.navigate().refresh();
    }
}

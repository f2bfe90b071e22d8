/*
 * Signs a seller out by opening the country's Seller Central sign-out address in the browser.
 */
package com.mailman.pageobject.common;

import com.galsarex.enums.common.Country;

import org.openqa.selenium.WebDriver;

public class LogoutSellerPage {

    public void execute(WebDriver driver, Country country) {
        driver.get(country.sellerBaseUrl() + "/gp/sign-in/logout.html");
    }
}

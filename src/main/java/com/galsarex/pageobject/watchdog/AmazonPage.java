/*
 * Maps each seller-site page to the relative path used to reach or recognise it. It also tells
 * callers which pages may skip the country-switch check or the page-error check after loading.
 * Callers append urlMark() to a per-country base URL, as InventoryListingPage.getCount does with
 * sellerBaseUrl().
 */
package com.galsarex.pageobject.watchdog;

public enum AmazonPage {

    SellerProfileView("/help/inline/main/athena-widget?pageTitle=Amazon&pageUrl=/sw/AccountInfo/SellerProfileView/step/SellerProfileView"),
    MarketplaceDropdown("/trim/component/merchant-marketplace-dropdown"),
    OrderReport("/order-reports-and-feeds/reports/newOrders"),
    FinanceReport("/payments/reports/custom/request?tbla_daterangereportstable=sort:%7B\"sortOrder\"%3A\"DESCENDING\"%7D;search:undefined;pagination:1;"),
    PaymentStatement("/gp/payments-account/past-settlements.html"), 
    LegalEntity("/sw/AccountInfo/LegalEntity/step/LegalEntity"),
    BusinessContact("/gp/express-boarding/account-info/components/kycbusinessandcontact-info.html"),
    BusinessAddress("/sw/AccountInfo/BusinessAddress/step/BusinessAddress"),
    StoreName("/sw/AccountInfo/SellerProfileView/step/SellerProfileView"),
    FBATransactionReport("/gp/ssof/reports/search.html#recordType=VAT_TRANSACTION"), 
    MerchantPerformanceMetrics("/gp/seller-rating/pages/account-health.html/ref=ag_srcusmet_anav_srnavbar?showing_orders=seller_fulfilled"),
    ShippingPerformance("/performance/detail/shipping?ref=sp_st_nav_spshp"),
    FBAOrders("/orders-v3/fba/all?date-range=last-30"), 
    OrderStatistic("/gp/homepage.html"),
    Feedback("/gp/seller-rating/pages/feedback-manager.html/ref=ag_feedback_dnav_xx_"),
    PaymentReport("/payments/reports/statement/details?_encoding=UTF8&ref_=ag_payments_dnav_xx_"),
    RefundReport("/gp/payments-account/view-transactions.html?eventType=Refund"),
    Inventory("/inventory/ref=ag_invmgr_dnav_srfdback_"),
    SuppressedListing("/inventory?viewId=SUPPRESSED"),
    InternalMessage("/gp/homepage/mews-message-internals.html?returnJSON=1?cacheBreak=20141117"),
    ShippingSettings("/gp/shipping/dispatch.html/ref=ag_shipset_dnav_home_"),
    GlobalBilling("/gp/on-board/configuration/single-section/global-billing.html"),
    GlobalBanking("/gp/on-board/configuration/single-section/global-bank.html"), 
    PerformanceOverTime("/performance/report/performance-over-time?gl=All&fn=All&period=Weekly&display=Count&start=365DaysAgo&end=Today"),
    ActiveListing("");
    
    /**
     * Relative path plus any query string or fragment; it is set once by the constructor and never
     * changes afterwards.
     */
    private final String urlMark;
    
    public String urlMark() {
        return urlMark;
    }

    private AmazonPage(String urlMark) {
        this.urlMark = urlMark;
    }
    
    /**
     * Exactly six constants return true here: SellerProfileView, MarketplaceDropdown,
     * InternalMessage, Inventory, SuppressedListing and LegalEntity. Every other constant,
     * ActiveListing included, returns false, and what skipping means is up to the caller.
     */
    public boolean canSkipCountrySwitchCheck() {
        return this == AmazonPage.SellerProfileView 
                || this == AmazonPage.MarketplaceDropdown
                || this == AmazonPage.InternalMessage
                || this == AmazonPage.Inventory
                || this == AmazonPage.SuppressedListing
                || this == AmazonPage.LegalEntity;
    }
 
    /**
     * Only InternalMessage, whose mark asks for returnJSON=1, is exempt from the page-error check.
     */
    public boolean canSkipPageErrorCheck() {
        return this == AmazonPage.InternalMessage;
    }
}

package com.galsarex.util.watchdog;

import com.galsarex.model.watchdog.PaymentAccount;
import com.mailman.pageobject.common.AbstractReportPage;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class PaymentReportUtils {

    /**
     * Keeps a copy of an uploaded report in the report folder's backup, under its Dropbox path, where the report
     * pages look before they fetch a report again.
     */
    public static void backUpFile(File file, String target, PaymentAccount.AccountRegion region, AbstractReportPage.Report report)
            throws IOException {
        File folder = new File(report.directory(), "backup/" + region.name() + "/" + target);
        FileUtils.copyFileToDirectory(file, folder);
    }
}

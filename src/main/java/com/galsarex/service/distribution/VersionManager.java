/*
 * Compares the version built into the jar with the one the web API publishes, and fetches newer
 * jars. getCurrentVersion reads version.properties from the classpath. getLatestVersion asks the
 * API and returns null when it gets no answer. download saves the jar into the versions folder of
 * the working directory by way of a temporary .part file.
 */
package com.galsarex.service.distribution;

import com.galsarex.common.Application;
import com.galsarex.model.distribution.Version;
import com.galsarex.utils.common.Exceptions;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mailman.model.common.WebApiResult;
import com.mailman.service.common.WebApiRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The version the build stamped, and the versions published through the web API.
 */
@Singleton
public class VersionManager {

    /**
     * Filled in by Guice field injection; an instance made with new leaves it null.
     */
    @Inject
    private WebApiRequest webApiRequest;

    public Version getCurrentVersion(Application application) {
        Properties properties = new Properties();
        // getResourceAsStream gives null when the resource is missing, and Properties.load then
        // throws NullPointerException. The catch turns that into the same BusinessException as an
        // I/O error.
        try (InputStream in = VersionManager.class.getClassLoader().getResourceAsStream("version.properties")) {
            properties.load(in);
        } catch (IOException | NullPointerException e) {
            throw new Exceptions.BusinessException("No version stamped for " + application.title());
        }
        // The application only names the error; every application reads the same version key.
        return new Version(properties.getProperty("version"));
    }

    /**
     * @return the newest published version, null when the source cannot tell
     */
    public Version getLatestVersion(Application application) {
        WebApiResult result = webApiRequest.get("/version/latest?application=" + application.title());
        // A null result and blank data both mean unknown, so callers must handle null.
        return result == null || StringUtils.isBlank(result.getData()) ? null : new Version(result.getData());
    }

    /**
     * Fetches the published version into the versions folder, for the next start: the jar shows there once whole.
     */
    public File download(Application application, Version version) {
        // For example, an application titled Watchdog at version 1.2.3 gives
        // <user.dir>/versions/Watchdog-1.2.3.jar.
        File file = new File(System.getProperty("user.dir"), "versions/" + application.title() + "-" + version.getNumber() + ".jar");
        File part = new File(file.getPath() + ".part");
        try {
            // Allows 30000 ms to connect and 300000 ms, which is 5 minutes, to read. copyURLToFile
            // creates the versions folder when it is missing.
            FileUtils.copyURLToFile(new URL(webApiRequest.baseUrl() + "/version/download?application=" + application.title()
                    + "&version=" + version.getNumber()), part, 30000, 300000);
            // Both files are in one folder, so the rename can be atomic and the .jar name only
            // ever points to a complete file. Where an atomic move is not supported, the
            // IOException path below runs.
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // The partial file is deleted, so a failed fetch leaves nothing behind.
            FileUtils.deleteQuietly(part);
            throw new Exceptions.BusinessException("Unable to fetch " + version.abbrev() + ": " + e.getMessage());
        }
        return file;
    }
}

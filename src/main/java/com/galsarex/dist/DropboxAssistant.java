/*
 * Uploads one file into a Dropbox folder, overwriting any file of the same name there. A client is
 * built per upload from the app name and access token, and is pointed at the host of the
 * DROPBOX_HOST setting when that setting is not blank.
 */
package com.galsarex.dist;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.galsarex.utils.common.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads files to a Dropbox app folder. The setting DROPBOX_HOST (a host name, HTTPS on its port 443) points it at
 * another server.
 */
public class DropboxAssistant {

    private static final Logger LOGGER = LoggerFactory.getLogger(DropboxAssistant.class);

    private final String appName;
    private final String accessToken;

    public DropboxAssistant(String appName, String accessToken) {
        this.appName = appName;
        this.accessToken = accessToken;
    }

    /**
     * A new client is made on each call, so a change of the setting takes effect on the next
     * upload.
     */
    private DbxClientV2 client() {
        DbxRequestConfig config = DbxRequestConfig.newBuilder(appName).build();
        String host = Tools.getCustomizingValue("DROPBOX_HOST");
        if (StringUtils.isBlank(host)) {
            return new DbxClientV2(config, accessToken);
        }
        host = host.trim();
        // The one host serves the API, content, web and notify requests alike.
        return new DbxClientV2(config, accessToken, new DbxHost(host, host, host, host));
    }

    /**
     * @param folder the Dropbox folder, the file keeps its name there
     */
    public void upload(File file, String folder) throws IOException, DbxException {
        // Example: folder "GM/Tax/" and file a.pdf give "/GM/Tax" and then "/GM/Tax/a.pdf"; an
        // empty folder gives "/a.pdf".
        String path = StringUtils.removeEnd(StringUtils.prependIfMissing(folder, "/"), "/") + "/" + file.getName();
        // Collapses runs of slashes, so folder "//GM//Tax" ends as "/GM/Tax/a.pdf".
        path = path.replaceAll("/{2,}", "/");
        try (InputStream in = new FileInputStream(file)) {
            client().files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
        }
        LOGGER.info("Uploaded {} to Dropbox {}", file.getName(), path);
    }
}

package com.galsarex;

import com.galsarex.enums.common.Customize;
import com.galsarex.enums.common.Directory;
import com.galsarex.utils.common.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;

import standin.DropboxStandIn;
import standin.StandIn;

/**
 * The stand-ins of the tests, started once for the run, and the program's settings that point at them.
 */
public class StandIns {

    public static final File OUT = new File("stand-in-output");
    public static StandIn standIn;
    public static DropboxStandIn dropbox;

    /**
     * Starts the stand-ins if needed, clears their posts and gives the program fresh settings with the page filter.
     */
    public static synchronized void start(String pageFilter) throws Exception {
        // The servers start once per run. Later calls only clear the posts and rewrite the
        // settings.
        if (standIn == null) {
            // The output of earlier runs is removed before the servers write to it.
            FileUtils.deleteQuietly(OUT);
            // Without the basedir property, the data file is looked up two folders above the
            // working folder.
            standIn = new StandIn(new File(System.getProperty("basedir", "../.."), "stubs/data/example.json"), OUT).start(0);
            dropbox = new DropboxStandIn(OUT).start(443);
            // what -Djavax.net.ssl.trustStore does for the program: trust the stand-in's key
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(dropbox.trustStore())) {
                trust.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            // Every HttpsURLConnection opened afterwards in this JVM trusts only the keys in this
            // store, not the usual certificate authorities.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
        // Posts are cleared on each call, so posts() sees only what the current test sent.
        FileUtils.deleteQuietly(new File(OUT, "posts"));
        // The port is read back from standIn rather than assumed.
        String base = "http://127.0.0.1:" + standIn.port();
        // Every customizing file is wiped, so each test starts from just these settings.
        FileUtils.cleanDirectory(Directory.Customize.folder());
        Tools.writeStringToFile(new File(Directory.Customize.folder(), "settings.properties"), "AMAZON_URL=" + base
                + "/amazon\nWEB_API_URL=" + base + "/api\nGOOGLE_SCRIPT_URL=" + base + "/script\nDROPBOX_HOST="
                + dropbox.host() + "\nAMAZON_PAGE_FILTER=" + pageFilter + "\n");
    }

    public static void configure(String countries, String sellers) {
        // countries must be JSON items, quoted already. sellers must be seller() results joined by
        // commas.
        Tools.writeStringToFile(Customize.WatchDog.file(), "{\"id\":\"135\",\"alias\":\"\",\"countries\":[" + countries
                + "],\"sellers\":{" + sellers + "}}");
    }

    public static String seller(String country, String password) {
        return "\"" + country + "\":{\"email\":\"seller@example.com\",\"password\":\"" + password + "\",\"type\":\"Seller\"}";
    }

    /**
     * @return the bodies posted to the web API's path since the start, a line each
     */
    public static String posts(String path) {
        StringBuilder text = new StringBuilder();
        // The files are matched by a name containing the path, in the order the folder lists them.
        // With none, the result is empty.
        File[] files = new File(OUT, "posts").listFiles((dir, name) -> name.contains(path));
        for (File file : files == null ? new File[0] : files) {
            text.append(Tools.readFile(file)).append('\n');
        }
        return text.toString();
    }
}

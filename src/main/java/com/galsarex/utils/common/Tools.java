/*
 * Static helpers shared across the programs: sleeping, text and map checks, key=value parsing,
 * file reads and writes, and the program's own setup. Settings live under the Customize folder
 * either as whole JSON files described by a Customize or as single KEY=value lines in
 * settings.properties. launchCommand points the running command at the newest jar in the versions
 * folder; launcher turns that into a startup script or desktop entry for the autostart and
 * shortcut methods, and cleanVerFiles deletes the older jars.
 */
package com.galsarex.utils.common;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;

import com.alibaba.fastjson.JSON;
import com.galsarex.common.Application;
import com.galsarex.common.Language;
import com.galsarex.enums.common.Config;
import com.galsarex.enums.common.ConfigEnums;
import com.galsarex.enums.common.Customize;
import com.galsarex.enums.common.Directory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tools {

    private static final Logger LOGGER = LoggerFactory.getLogger(Tools.class);

    /**
     * The file of single settings (KEY=value) in the Customize folder.
     */
    private static final String SETTINGS_FILE = "settings.properties";

    /**
     * How parseKeyValues treats keys: LowerCase and UpperCase fold them, KeepCase leaves them as
     * written; folding lets lookups ignore case.
     */
    public enum KeyCase {
        LowerCase, UpperCase, KeepCase
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch clears, so a caller's loop or executor
            // still sees the interruption; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static void sleep(long duration, TimeUnit unit) {
        sleep(unit.toMillis(duration));
    }

    /**
     * @return true when the text contains every one of the keys
     */
    public static boolean contains(String text, String... keys) {
        // A null text contains nothing; with no keys at all the loop is skipped and the result is
        // true.
        if (text == null) return false;
        for (String key : keys) {
            if (!text.contains(key)) return false;
        }
        return true;
    }

    public static boolean containsAny(String text, String... keys) {
        if (text == null) return false;
        for (String key : keys) {
            if (text.contains(key)) return true;
        }
        return false;
    }

    public static boolean startWithAny(String text, String... prefixes) {
        return text != null && StringUtils.startsWithAny(text, prefixes);
    }

    public static boolean isNotBlank(String... texts) {
        for (String text : texts) {
            if (StringUtils.isBlank(text)) return false;
        }
        return true;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static <T> Map<String, T> map(String[] keys, T[] values) {
        Map<String, T> map = new LinkedHashMap<>();
        // The values array must be at least as long as the keys or this throws; extra values are
        // ignored, and a repeated key keeps its last value.
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    /**
     * @param keyValues a key, its value, the next key and so on
     */
    public static Map<String, String> map(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        // Reads pairs while both halves exist, so a trailing key without a value is dropped: four
        // arguments give two entries, three give one.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * @return the number the digits of the text make, such as 1234 of "1,234 orders"; 0 when there are none
     */
    public static int toInt(String text) {
        // Every non-digit is removed, a decimal point too, so 2.5 gives 25; a null text, no digits
        // or a number beyond int range gives 0.
        return NumberUtils.toInt(StringUtils.defaultString(text).replaceAll("[^0-9]", ""));
    }

    public static String formatCostTime(long start) {
        long millis = System.currentTimeMillis() - start;
        // Under a minute, seconds with two decimals, 1500 ms giving 1.50; otherwise whole minutes
        // and the leftover seconds, 75300 ms giving 1 and 15.
        if (millis < TimeUnit.MINUTES.toMillis(1)) {
            return String.format("%.2f秒", millis / 1000F);
        }
        return String.format("%d分%d秒", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) % 60);
    }

    public static String getExceptionMsg(Throwable e) {
        Throwable cause = e;
        // Walks down the causes only while the current message is blank, so the outermost
        // non-blank message wins; when none has one, the deepest cause's class name is returned.
        while (cause.getCause() != null && StringUtils.isBlank(cause.getMessage())) {
            cause = cause.getCause();
        }
        return StringUtils.defaultIfBlank(cause.getMessage(), cause.getClass().getSimpleName());
    }

    public static Map<String, String> parseKeyValues(String text, KeyCase keyCase) {
        // Splits on both CR and LF and drops empty pieces, so either line end works and blank
        // lines vanish; a null text gives an empty map.
        return parseKeyValues(Arrays.asList(StringUtils.split(StringUtils.defaultString(text), "\r\n")), keyCase);
    }

    /**
     * @param lines "key=value" lines; the others are left out
     */
    public static Map<String, String> parseKeyValues(Collection<String> lines, KeyCase keyCase) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : lines) {
            int index = StringUtils.indexOf(line, '=');
            // A line without '=' or starting with it has no key and is skipped; only the first '='
            // splits, so the value may hold more.
            if (index <= 0) continue;
            String key = line.substring(0, index).trim();
            key = keyCase == KeyCase.LowerCase ? key.toLowerCase() : keyCase == KeyCase.UpperCase ? key.toUpperCase() : key;
            // A repeated key keeps the value of its last line.
            map.put(key, line.substring(index + 1).trim());
        }
        return map;
    }

    public static String readFile(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new Exceptions.BusinessException(e);
        }
    }

    public static void writeStringToFile(File file, String content) {
        try {
            FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Write failures are only logged, and the caller carries on; FileUtils creates missing
            // parent folders before writing.
            LOGGER.error("Unable to write file {}:", file, e);
        }
    }

    public static void writeLinesToFile(File file, List<String> lines) {
        try {
            FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), lines);
        } catch (IOException e) {
            LOGGER.error("Unable to write file {}:", file, e);
        }
    }

    public static void createFileIfNotExist(File file) throws IOException {
        if (!file.exists()) {
            FileUtils.touch(file);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T loadCustomize(Customize customize) {
        try {
            // Any failure, whether a missing file, bad JSON or a mismatched type, becomes a
            // CustomizingReadException naming the setting; the cast is unchecked, so a wrong T
            // fails at the caller.
            return (T) JSON.parseObject(FileUtils.readFileToString(customize.file(), StandardCharsets.UTF_8), customize.type());
        } catch (Exception e) {
            throw new Exceptions.CustomizingReadException("Unable to read " + customize.desc() + ": " + getExceptionMsg(e), e);
        }
    }

    public static void saveCustomize(Customize customize, Object value) {
        writeStringToFile(customize.file(), JSON.toJSONString(value, true));
    }

    private static File settingsFile() {
        return new File(Directory.Customize.path(), SETTINGS_FILE);
    }

    /**
     * @return the setting's value in the settings file of the Customize folder, null when it is not set
     */
    public static String getCustomizingValue(String key) {
        File file = settingsFile();
        // The file is read on every call and keys are upper-cased on both sides, so lookups ignore
        // case; no file or no such line gives null.
        return file.exists() ? parseKeyValues(readFile(file), KeyCase.UpperCase).get(key.toUpperCase()) : null;
    }

    public static void setCustomizingValue(String key, String value) {
        File file = settingsFile();
        List<String> lines = new ArrayList<>();
        boolean replaced = false;
        // Replaces each line beginning with key= in any case and keeps the rest; a line written as
        // KEY = old does not match, so a new line is appended, and parsing's last-value rule makes
        // it win.
        for (String line : file.exists() ? readFile(file).split("\\R") : new String[0]) {
            if (StringUtils.startsWithIgnoreCase(line.trim(), key + "=")) {
                line = key + "=" + value;
                replaced = true;
            }
            lines.add(line);
        }
        if (!replaced) lines.add(key + "=" + value);
        writeLinesToFile(file, lines);
    }

    public static Language getCurrentLang() {
        String lang = getCustomizingValue("LANGUAGE");
        for (Language language : Language.values()) {
            // Unset or unknown values fall back to EN_US; names compare without case or
            // surrounding spaces.
            if (language.name().equalsIgnoreCase(StringUtils.trim(lang))) return language;
        }
        return Language.EN_US;
    }

    public static Map<String, String> loadPropCfg(Config config) {
        Properties properties = new Properties();
        try (InputStream in = Tools.class.getClassLoader().getResourceAsStream(config.resource())) {
            // getResourceAsStream gives null for a resource missing from the classpath; load then
            // throws the NullPointerException caught below.
            properties.load(in);
        } catch (IOException | NullPointerException e) {
            throw new Exceptions.BusinessException("Unable to load " + config.resource());
        }
        Map<String, String> map = new HashMap<>();
        properties.forEach((k, v) -> map.put(k.toString(), v.toString()));
        return map;
    }

    /**
     * Development: the log goes to the console too, at debug level.
     */
    public static void switchLogMode(ConfigEnums.LogMode mode) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        if (mode == ConfigEnums.LogMode.Development) {
            root.setLevel(Level.DEBUG);
            // Looked up by name so that a second call adds no second console appender; the else
            // branch detaches it by the same name.
            if (root.getAppender("CONSOLE") == null) {
                PatternLayoutEncoder encoder = new PatternLayoutEncoder();
                encoder.setContext(context);
                encoder.setPattern("%d{HH:mm:ss.SSS} %-5level %logger{20} - %msg%n");
                encoder.start();
                ConsoleAppender<ILoggingEvent> console = new ConsoleAppender<>();
                console.setName("CONSOLE");
                console.setContext(context);
                console.setEncoder(encoder);
                console.start();
                root.addAppender(console);
            }
        } else {
            root.setLevel(Level.INFO);
            root.detachAppender("CONSOLE");
        }
    }

    /**
     * @return the first chromedriver installed on this machine, null when there is none
     */
    public static ConfigEnums.ChromeDriverVersion defaultChromeDriver() {
        for (ConfigEnums.ChromeDriverVersion version : ConfigEnums.ChromeDriverVersion.values()) {
            if (version.installed()) return version;
        }
        return null;
    }

    /**
     * @return the command that started this program, with the jar of the newest version an upgrade fetched when there is one
     */
    public static List<String> launchCommand() {
        ProcessHandle.Info info = ProcessHandle.current().info();
        List<String> command = new ArrayList<>();
        // When ProcessHandle cannot report the command or its arguments, this runtime's java
        // binary with the class path and main class is used instead.
        command.add(info.command().orElse(System.getProperty("java.home") + "/bin/java"));
        command.addAll(Arrays.asList(info.arguments().orElse(new String[]{"-cp", System.getProperty("java.class.path"),
                "com.galsarex.ui.WatchDog"})));
        File[] versions = verFilesNewestFirst();
        if (versions.length == 0) return command;
        int main = 1;
        // Keeps the JVM options after the binary up to the first class-path or -jar switch, then
        // drops the rest: java -Xmx512m -cp app.jar Main stops at 2 and becomes java -Xmx512m -jar
        // newest.
        while (main < command.size() && command.get(main).startsWith("-")
                && !StringUtils.equalsAny(command.get(main), "-jar", "-cp", "-classpath", "--class-path")) main++;
        List<String> upgraded = new ArrayList<>(command.subList(0, main));
        upgraded.addAll(Arrays.asList("-jar", versions[0].getAbsolutePath()));
        return upgraded;
    }

    private static File autoStartFile(Application application) {
        if (SystemUtils.IS_OS_WINDOWS) {
            // APPDATA points to the roaming profile holding the Startup folder; elsewhere the XDG
            // autostart folder in the home directory is used.
            return new File(System.getenv("APPDATA"), "Microsoft/Windows/Start Menu/Programs/Startup/" + application.title() + ".bat");
        }
        return new File(System.getProperty("user.home"), ".config/autostart/" + application.title() + ".desktop");
    }

    /**
     * @return what starts the program in its folder: a script on Windows, a desktop entry elsewhere
     */
    static String launcher(Application application) {
        List<String> quoted = new ArrayList<>();
        for (String part : launchCommand()) {
            // Quotes each part containing spaces so that a path with spaces stays one argument.
            quoted.add(part.contains(" ") ? "\"" + part + "\"" : part);
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            // cd /d also switches drive, so the program starts in its own folder, where Directory
            // resolves its folders; the empty title stops start from taking the first quoted part
            // as the window title.
            return "cd /d \"" + System.getProperty("user.dir") + "\"\r\nstart \"\" " + StringUtils.join(quoted, " ") + "\r\n";
        }
        // Path sets the working directory for the same reason; Terminal=false runs the entry
        // without a console window.
        return "[Desktop Entry]\nType=Application\nName=" + application.title() + "\nExec=" + StringUtils.join(quoted, " ")
                + "\nPath=" + System.getProperty("user.dir") + "\nTerminal=false\n";
    }

    /**
     * Starts the program at login: an XDG autostart entry, or a script in the Startup folder on Windows.
     */
    public static void createAutoStartTask(Application application) {
        writeStringToFile(autoStartFile(application), launcher(application));
    }

    public static void deleteAutoStartTask(Application application) {
        FileUtils.deleteQuietly(autoStartFile(application));
    }

    /**
     * A launcher of the program on the user's desktop.
     */
    public static void createShortCut(Application application) {
        File file = new File(System.getProperty("user.home"), "Desktop/" + application.title()
                + (SystemUtils.IS_OS_WINDOWS ? ".bat" : ".desktop"));
        writeStringToFile(file, launcher(application));
        file.setExecutable(true);
    }

    /**
     * Deletes the version files that an upgrade left in the program's folder, all but the newest.
     */
    public static void cleanVerFiles() {
        File[] files = verFilesNewestFirst();
        // Starts at index 1 so the newest file, the one launchCommand uses, is kept.
        for (int i = 1; i < files.length; i++) {
            FileUtils.deleteQuietly(files[i]);
        }
    }

    private static File[] verFilesNewestFirst() {
        File[] files = new File(System.getProperty("user.dir"), "versions").listFiles((dir, name) -> name.endsWith(".jar"));
        // listFiles gives null when the versions folder is missing or unreadable; an empty array
        // lets callers loop without a check.
        if (files == null) return new File[0];
        // Sorted by modification time, newest first; the version in the file name plays no part.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files;
    }
}

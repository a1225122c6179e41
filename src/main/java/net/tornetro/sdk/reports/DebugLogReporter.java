/*
 * Uploads archived debug logs as a FileReporter named DEBUG_LOGS, passing all file work to
 * LogConfigurator. It is enabled only while Logger reports file logging on; openFile prepares the
 * archived files and then returns one unified stream, getFileName names the archive, and
 * deleteFile removes the transmitted files. Service parameters come from a fixed template mapping
 * LOG_NAME to logger_id, built once in the constructor and reused.
 */
package net.tornetro.sdk.reports;

import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.template.MapTemplate;
import net.tornetro.sdk.config.template.TemplateFormatter;
import net.tornetro.sdk.utils.FileLogger;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.LogConfigurator;
import net.tornetro.sdk.utils.Logger;

@Singleton
public class DebugLogReporter extends FileReporter {

    private final LogConfigurator logConfigurator;
    private final TemplateFormatter logSettings;

    @Inject
    public DebugLogReporter (LogConfigurator logConfigurator, FileLogger logger, ServiceMapManager serviceMap, HttpUtil httpUtil) {
        super(logger, serviceMap, httpUtil);
        this.logConfigurator = logConfigurator;
        // Template values are set once here; getServiceParams hands out this same formatter each
        // time.
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("LOG_NAME", "logger_id");
        logSettings = new MapTemplate(params);
    }

    @Override
    protected boolean isEnabled() {
        return Logger.getLogFileEnabled();
    }

    @Override
    protected String getName() {
        return "DEBUG_LOGS";
    }

    @Override
    protected TemplateFormatter getServiceParams() {
        return logSettings;
    }

    @Override
    protected String getFileName() {
        return logConfigurator.getArchiveFileName();
    }

    @Override
    protected InputStream openFile() throws IOException {
        // Preparation runs before the unified stream is requested, on each openFile call.
        logConfigurator.prepareArchivedFiles();
        return logConfigurator.getUnifiedArchiveStream();
    }

    @Override
    protected void deleteFile() {
        logConfigurator.deleteTransmittedFiles();
    }
}

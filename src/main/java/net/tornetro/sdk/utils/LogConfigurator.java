/*
 * Connects the policy service to the Logger. registerLogConfig subscribes fileLoggerConfigListener
 * to the "logs" key and starts file logging, and after that each policy update sets the maximum
 * log file size and the log filter. The archive methods pass preparation, reading, naming and
 * deletion straight through to Logger. All fields are injected after construction, so
 * registerLogConfig must not run before injection.
 */
package net.tornetro.sdk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyUpdateListener;

import org.json.JSONArray;
import org.json.JSONObject;

@Singleton
public class LogConfigurator {

	
	@Inject protected SystemClock clock;
	@Inject protected PolicyManager configPolicy;
	@Inject Logger logger;
	
	@Inject 
	public LogConfigurator(){
	}
	
	
   /**
    * Registers to policy service to be notified of update config changes
    */
   public void registerLogConfig() {
	   configPolicy.registerListener(fileLoggerConfigListener);
	   logger.kickFileLogging();
   }

   
   /*
    * Setup filelogging listener to be notified of any dynamic config changes on the policy
    */
   public final PolicyUpdateListener fileLoggerConfigListener = new PolicyUpdateListener() {

        @Override
        public PolicyManager.ValueType getValueType() {
            return PolicyManager.ValueType.JSONObject;
        }

        @Override
        public String getConfigKey() {
            return "logs";
        }

        @Override
        public String getTag() {
            return getConfigKey();
        }

        @Override
        public Set<String> getDependencies() {
            return Collections.emptySet();
        }

        // When a config object is present, a missing size defaults to 1000000 and a missing filter
        // to Long.MAX_VALUE. A null config sets the filter to 0.
        @Override
        public void onPolicyUpdated(JSONObject fileLoggerConfig, boolean isInitialLoad) {

            if (fileLoggerConfig != null) {
                long fileSize = fileLoggerConfig.optLong("size", 1000000);
                logger.setMaxLogFileSize(fileSize);
                long debugFilter = fileLoggerConfig.optLong("filter", Long.MAX_VALUE);
                logger.setLogFilter(debugFilter);
            }
            else {
                logger.setLogFilter(0L);
            }
        }
        
		// This listener declares JSON object values, and array updates are ignored.
		@Override
		public void onPolicyUpdated(JSONArray data, boolean isInitialLoad) {
		}
    };

    /*
     * Log services.
     */
    public void prepareArchivedFiles() throws IOException {
    	// Any IOException from Logger passes through to the caller.
    	logger.prepareArchivedKanchoFilesForTransmission();
    }

    public InputStream getUnifiedArchiveStream() {
    	return logger.getUnifiedStreamOfArchivedKanchoFiles();
    }

    public String getArchiveFileName() {
    	return logger.getArchivedKanchoConcatFilesNameToTransmit();
    }

    public void deleteTransmittedFiles() {
    	logger.deleteTransmittedArchivedKanchoFiles();
    }

}

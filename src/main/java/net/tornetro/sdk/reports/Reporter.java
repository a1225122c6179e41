package net.tornetro.sdk.reports;

import java.net.HttpURLConnection;

import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.ServiceMapManager.ServiceEndpoint;
import net.tornetro.sdk.config.template.TemplateFormatter;
import net.tornetro.sdk.utils.HttpHeaders;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.utils.ExclusiveTask;
import net.tornetro.utils.LogSink;

/**
 * A skeleton of a transmitter (a component that transmits data to server endpoints, i.e. a 'reporter')
 */
public abstract class Reporter extends ExclusiveTask<Void> {

    private final ServiceMapManager serviceMap;

	protected Reporter(LogSink logger,
					   ServiceMapManager serviceMap) {
		super(logger);
        this.serviceMap = serviceMap;
	}

	protected abstract String getName();

    protected abstract boolean isEnabled();

    /**
	 * @param serviceUrl the service URL to which the transmission is to be sent.
	 *
	 * @return <b>true</b> if something has been transmitted to server; <b>false</b> otherwise.
	 */
	protected abstract boolean transmitToServer(ServiceEndpoint serviceUrl);

	/**
	 * @return service parameters needed to resolve the URL, or null if none are needed
	 */
	protected abstract TemplateFormatter getServiceParams();

    /**
     * Set during the Reporter constructor, before subclass fields are assigned, so getName() must
     * not depend on them. Example: "ERRORS" gives "[ERRORS] ".
     */
    protected final String logTag = "["+getName()+"] ";


	/**
	 * @return The service URL to which the transmission is to be sent, or null if the service map lookup failed.
     * A proxy function for transmitter to generically look up the URL from the ServiceMapManager
	 */
	private ServiceEndpoint resolveServiceUrl() {
		try {
			TemplateFormatter serviceMapParams = getServiceParams();
			if(serviceMapParams == null)
				return serviceMap.getService(getName());
			else {
				return serviceMap.getService(getName(), serviceMapParams);
			}
		} catch (ServiceMapManager.ServiceLookupException e) {
			Logger.w(Logger.LOG_GENERAL, e, logTag
					+ "transmit - failed due to problem with service map, will try again at next interval");
			return null;
		}
	}

	/**
	 * Transmits stored data to server.
	 *
	 * @return true if something has been transmitted to server, false otherwise.
	 */
	public boolean transmit() {
		boolean didSendSomething = false;
        //ensure transmits are disabled completely if requested in settings
        if (!isEnabled()) {
            return didSendSomething;
        }
		//Ensure that an instance of this runnable is not already running
		boolean alreadyInProgress = tryJoin(null);
		// When another run is in progress this call returns false without sending anything.
		if (alreadyInProgress) {
			Logger.d(logTag + "transmit is ALREADY IN PROGRESS");
		} else {
			// complete is only reached in this branch, so only the run that joined clears the
			// flag.
			try {

					ServiceEndpoint serviceUrl = resolveServiceUrl();
					if (serviceUrl != null) {
						didSendSomething = transmitToServer(serviceUrl);
					}
			} finally {
				//Ensure that the running flag for this instance is cleared after done or interrupted (e.g. exception),
				//so that the instance can be re-run
				complete((Void)null);
			}
		}
		return didSendSomething;
	}

    /**
     * Decide what is success response from server from response code
     */
    protected boolean isSuccessResponse(int responseCode) {
        boolean httpSuccessful = (responseCode == HttpURLConnection.HTTP_OK);

        //a client error status means the request is invalid - retrying won't help, so the data is discarded
        //as in the success case, to prevent an endless build-up of useless accumulated data.
        boolean reportRejectedBadContent = HttpHeaders
                .isClientErrorStatus(responseCode);
        return httpSuccessful || reportRejectedBadContent;
    }
}

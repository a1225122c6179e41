/*
 * Background service that, for each intent it handles, ignores the intent's content and runs three
 * transmits in turn: reports, then errors, then the debug log file.
 */
package net.tornetro.sdk.reports;

import android.app.IntentService;
import android.content.Intent;

import net.tornetro.sdk.api.SdkReporterComponent;
import net.tornetro.sdk.api.SdkCore;
import net.tornetro.sdk.utils.Logger;

/**
 * Service that transmits the accumulated reports, errors and files to the server.
 */
public class TransmitPeriodicService extends IntentService {

    public TransmitPeriodicService() {
        super("TransmitPeriodicService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // The outer try also covers the component lookup and any Error, which the inner Exception
        // catches let through.
        try {
            SdkReporterComponent reporters = SdkCore.getReporterComponent();

            // Each transmit has its own try, so an Exception in one still lets the later ones run.
            try {
                reporters.getReportSubmitter().transmit();
            } catch (Exception e) {
                Logger.e(e, "Reporter transmit failed, continuing with other transmits");
            }
            try {
                reporters.getErrorReporter().transmit();
            } catch (Exception e) {
                Logger.e(e, "ErrorSender transmit failed, continuing with other transmits");
            }

            try {
                reporters.getDebugLogReporter().transmit();
            } catch (Exception e) {
                Logger.e(e, "fileReporter transmit failed");
            }

        } catch(Throwable t){
            //This base 'catch' is to prevent crash in core background operation
            Logger.e(t);
        }
    }
}

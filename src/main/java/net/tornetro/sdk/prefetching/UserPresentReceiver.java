/*
 * Starts UpdatePresentService when the device broadcasts that the user is present
 * (ACTION_USER_PRESENT, sent after unlock), and ignores every other action. Any failure, including
 * one from startService, is logged and not rethrown from onReceive.
 */
package net.tornetro.sdk.prefetching;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.tornetro.sdk.utils.Logger;

public class UserPresentReceiver extends BroadcastReceiver
{

    public UserPresentReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {

            Intent svc = new Intent(context, UpdatePresentService.class);

            // The intent is built before the action check, but the service is started only for
            // ACTION_USER_PRESENT.
            if ( Intent.ACTION_USER_PRESENT.equals(intent.getAction()) )
            {
                context.startService(svc);
            }
        }
        catch (Throwable e)
        {
            Logger.e(e, "User present intent failed");
        }
    }
}

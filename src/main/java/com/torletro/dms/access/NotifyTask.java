package com.torletro.dms.access;

import java.util.TimerTask;

/**
 * @class NotifyTask
 * 
 * Timer task that sends the pending property changes of a service.
 */
public final class NotifyTask extends TimerTask
{

    final UPnPService service;

    public NotifyTask(UPnPService service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        // Clearing notifyTask only after the send means notifyPropertyChange calls made during the
        // send do not schedule another task.
        service.sendNotifyNow();
        service.notifyTask = null;
    }
}

package app.store;

import api.Ability;
import api.ResultHandler;

import client.ClientCallback;

import com.google.android.gms.common.api.Status;

/**
 * Success and failure end the same way: the callback is completed and the status is never
 * inspected.
 */
public final class StatusCallbackAdapter implements ResultHandler
{
    public final ClientCallback clientCallback;
    
    public StatusCallbackAdapter(final Ability clientCallback) {
        this.clientCallback = clientCallback;
    }
    
    public final void reportFailure(final Status status) {
        ((Ability)this.clientCallback).complete();
    }
    
    @Override
    public final void onResult(final Status status) {
        ((Ability)this.clientCallback).complete();
    }
}

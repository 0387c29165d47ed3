package app.store;

import com.google.android.gms.games.internal.zzb;

import app.games.client.BundleBinderParcel;

/**
 * Returns through a() the parcel given to the constructor; the field is final.
 */
public final class ResultHolder extends zzb
{
    public final BundleBinderParcel result;
    
    public ResultHolder(final BundleBinderParcel result) {
        super();
        this.result = result;
    }
    
    @Override
    public final BundleBinderParcel a() {
        return this.result;
    }
}

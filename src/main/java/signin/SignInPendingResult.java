/*
 * Base for sign-in calls that reach the service through execute. Each subclass turns a failure
 * Status into its own result type through r0, and failWith delivers that result.
 */
package signin;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import auth.SignInApi;
import api.ApiCallback;
import client.ApiClient;
import client.ResultHandler;
import util.MathUtil;

public abstract class SignInPendingResult extends BasePendingResult implements ResultHandler {
    public SignInPendingResult(ApiClient apiClient) {
        super(apiClient);
        if (apiClient == null) {
            throw new NullPointerException("GoogleApiClient must not be null");
        }
        MathUtil.checkNotNull(SignInApi.api, "Api must not be null");
    }

    public abstract void execute(ApiCallback callback) throws RemoteException;

    public final void failWith(Status status) {
        // Accepts only statuses whose b field is positive; zero or less makes checkArgument throw.
        MathUtil.checkArgument("Failed result must not be success", !(status.b <= 0));
        u0(r0(status));
    }
}

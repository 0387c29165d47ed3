/*
 * Sign-in call that carries its own GoogleSignInOptions instead of the client's. execute sends
 * them with transaction code 101 and a kind-0 SignInStub. A failure becomes a StatusResult whose
 * first argument is null.
 */
package signin;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbs;
import com.google.android.gms.common.api.Status;

import common.Constants;
import api.ApiCallback;
import api.ApiResult;
import client.ApiClient;

public final class SignInRequest extends SignInPendingResult {
    public final Context context;
    public final GoogleSignInOptions options;

    public SignInRequest(ApiClient apiClient, Context context, GoogleSignInOptions signInOptions) {
        super(apiClient);
        this.context = context;
        this.options = signInOptions;
    }

    @Override
    public final ApiResult r0(Status status) {
        return new StatusResult(null, status);
    }

    @Override
    public final void execute(ApiCallback apiService) throws RemoteException {
        SignInClient signInClient = (SignInClient) apiService;
        zbs networkService = (zbs) signInClient.getService();
        SignInStub serviceCallback = new SignInStub(0, this);
        // Same parcel layout as AccountRequest: interface token, callback binder, a 1 or 0
        // presence flag, then the options if present.
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(networkService.b);
        int i = Constants.initToken;
        parcel.writeStrongBinder(serviceCallback);
        Parcelable input = this.options;
        if (input == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            input.writeToParcel(parcel, 0);
        }
        // Code 101 marks this call, whereas AccountRequest uses 102 and 103.
        networkService.o(parcel, 101);
    }
}

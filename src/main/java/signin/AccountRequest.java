/*
 * Sends one of two account calls to the sign-in service, chosen by requestType: 0 uses transaction
 * code 102 with a kind-1 SignInStub, and any other value uses 103 with a kind-2 stub. Both
 * branches build the parcel the same way, from the client's options. r0 returns the failure Status
 * itself as the result.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.internal.zbs;
import com.google.android.gms.common.api.Status;

import common.Constants;
import api.ApiCallback;
import api.ApiResult;
import client.ApiClient;

public final class AccountRequest extends SignInPendingResult {
    /**
     * 0 selects code 102; every other value falls to the default branch and code 103.
     */
    public final int requestType;

    public AccountRequest(ApiClient apiClient, int requestType) {
        super(apiClient);
        this.requestType = requestType;
    }

    @Override
    public final ApiResult r0(Status status) {
        return status;
    }

    @Override
    public final void execute(ApiCallback callback) throws RemoteException {
        switch (requestType) {
            case 0:
                // The callback must be the SignInClient, or the cast throws.
                SignInClient signInClient0 = (SignInClient) callback;
                zbs networkService0 = (zbs) signInClient0.getService();
                SignInStub serviceCallback0 = new SignInStub(1, this);
                Parcel parcel0 = Parcel.obtain();
                // Parcel order: interface token, callback binder, then 1 or 0 saying whether the
                // client's options follow, then the options themselves.
                parcel0.writeInterfaceToken(networkService0.b);
                int i0 = Constants.initToken;
                parcel0.writeStrongBinder(serviceCallback0);
                Parcelable input0 = signInClient0.options;
                if (input0 == null) {
                    parcel0.writeInt(0);
                } else {
                    parcel0.writeInt(1);
                    input0.writeToParcel(parcel0, 0);
                }
                // The request code tells the service which call this is; the default branch
                // differs only here and in the stub kind.
                networkService0.o(parcel0, 102);
                return;
            default:
                SignInClient signInClient = (SignInClient) callback;
                zbs networkService = (zbs) signInClient.getService();
                SignInStub serviceCallback = new SignInStub(2, this);
                Parcel parcel = Parcel.obtain();
                parcel.writeInterfaceToken(networkService.b);
                int i = Constants.initToken;
                parcel.writeStrongBinder(serviceCallback);
                Parcelable input = signInClient.options;
                if (input == null) {
                    parcel.writeInt(0);
                } else {
                    parcel.writeInt(1);
                    input.writeToParcel(parcel, 0);
                }
                networkService.o(parcel, 103);
                return;
        }
    }
}

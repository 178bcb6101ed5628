/*
 * Declares the binder service side of the unused-app-restrictions contract. ServiceStub receives
 * incoming transactions, checks the interface token and sends the one call code to
 * registerCallback, which a subclass implements. The callback binder is read from the parcel and
 * converted before that call.
 */
package app.lannonex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder service interface of the backported unused app restrictions contract.
 */
public interface UnusedAppRestrictionsService extends IInterface {
    abstract class ServiceStub extends Binder implements UnusedAppRestrictionsService {
        public ServiceStub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface hand it straight
            // to callers in the same process instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            String descriptor = DESCRIPTOR;
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION
                && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                // Only user-defined call codes carry the interface token, so system codes such as
                // INTERFACE_TRANSACTION skip the check. enforceInterface throws SecurityException
                // when the caller wrote a different descriptor.
                data.enforceInterface(descriptor);
            }
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                // registerCallback is the first method of the interface.
                case IBinder.FIRST_CALL_TRANSACTION: {
                    IBinder iBinder = data.readStrongBinder();
                    UnusedAppRestrictionsCallback callback;
                    // asInterface maps a null binder to a null callback, a same-process binder to
                    // its local object and any other binder to a proxy.
                    callback = UnusedAppRestrictionsCallback.CallbackStub.asInterface(iBinder);
                    this.registerCallback(callback);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

    /**
     * The descriptor identifying this interface in binder transactions.
     */
    String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService".replace('$', '.');

    void registerCallback(UnusedAppRestrictionsCallback callback);
}

package app.lannonex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder callback interface of the backported unused app restrictions contract.
 */
public interface UnusedAppRestrictionsCallback extends IInterface {
    /**
     * Client-side helper that turns a received binder into this interface.
     */
    abstract class CallbackStub extends Binder implements UnusedAppRestrictionsCallback {

        /**
         * Cast an IBinder object into an UnusedAppRestrictionsCallback interface,
         * generating a proxy if needed.
         */
        public static UnusedAppRestrictionsCallback asInterface(IBinder obj) {
            // A null binder maps to null instead of a proxy.
            if ((obj == null)) {
                return null;
            }
            // If the binder lives in this process and was attached under the same descriptor, the
            // local object is returned directly. Otherwise it is wrapped in a proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof UnusedAppRestrictionsCallback)) {
                return (UnusedAppRestrictionsCallback) iin;
            }
            return new CallbackProxy(obj);
        }

        /**
         * Proxy wrapping a remote binder of the callback interface.
         */
        private static class CallbackProxy implements UnusedAppRestrictionsCallback {
            /**
             * The proxy only holds the remote binder and hands it back through asBinder.
             */
            private IBinder remote;

            CallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }

    /**
     * The descriptor identifying this interface in binder transactions.
     */
    String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportCallback".replace('$', '.');
}

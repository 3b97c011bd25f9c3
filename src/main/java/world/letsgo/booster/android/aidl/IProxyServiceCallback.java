/*
 * Defines the reverse channel through which the proxy service reports events back to a registered
 * client, with the same stub and proxy pair as the service contract. The service side receives
 * this object from registerCallback, usually as a Proxy, and every Proxy method here sends a
 * one-way transaction, so a slow client does not block the service. In the client process, a
 * subclass of Stub gets those transactions in onTransact, which checks the descriptor token,
 * decodes the arguments in write order and calls the matching handler. Transaction codes follow
 * declaration order from FIRST_CALL_TRANSACTION.
 */
package world.letsgo.booster.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProxyServiceCallback extends IInterface {
    /**
     * Proxy writes this token into every callback parcel, and Stub.onTransact checks it, so both
     * processes must agree on it.
     */
    String DESCRIPTOR = "world.letsgo.booster.android.aidl.IProxyServiceCallback";

    void onStateChanged(int state) throws RemoteException;

    void onDealSucceed(String orderId, String message) throws RemoteException;

    void onDealFailed(String orderId, String message) throws RemoteException;

    /**
     * These two callbacks declare no RemoteException; their Proxy versions rethrow binder failures
     * unchecked instead.
     */
    void onNoNetConnect();

    void onFalconSdkInitFailed();

    /**
     * The two booleans travel as ints and the two strings follow them, in this order, which
     * onTransact mirrors when reading.
     */
    void onStartProxyResult(boolean result, boolean noNet, String playgroundAddress, String callerMagic) throws RemoteException;

    /**
     * Default implementation for IProxyServiceCallback.
     */
    public static class Default implements IProxyServiceCallback {
        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onDealSucceed(String orderId, String message) {
        }

        @Override
        public void onDealFailed(String orderId, String message) {
        }

        @Override
        public void onNoNetConnect() {
        }

        @Override
        public void onFalconSdkInitFailed() {
        }

        @Override
        public void onStartProxyResult(boolean result, boolean noNet, String playgroundAddress, String callerMagic) {
        }

        @Override
        public IBinder asBinder() {
            // A null binder keeps a Default instance usable only locally; it cannot be passed to
            // the service as a callback.
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IProxyServiceCallback {
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // This lets asInterface in the same process find and return this object without a
            // Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IProxyServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IProxyServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A callback registered from the same process is called directly and synchronously,
            // not through a one-way transaction.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IProxyServiceCallback))) {
                return ((IProxyServiceCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // Only user call codes carry the token written by Proxy, so only they are checked.
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code) {
                // Each case reads fields in the order the matching Proxy method wrote them.
                case TRANSACTION_onStateChanged: {
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onStateChanged(_arg0);
                    break;
                }
                case TRANSACTION_onDealSucceed: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.onDealSucceed(_arg0, _arg1);
                    break;
                }
                case TRANSACTION_onDealFailed: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.onDealFailed(_arg0, _arg1);
                    break;
                }
                case TRANSACTION_onNoNetConnect: {
                    this.onNoNetConnect();
                    break;
                }
                case TRANSACTION_onFalconSdkInitFailed: {
                    this.onFalconSdkInitFailed();
                    break;
                }
                case TRANSACTION_onStartProxyResult: {
                    boolean _arg0;
                    // Proxy writes 1 for true and 0 for false; any nonzero value decodes as true.
                    _arg0 = (0 != data.readInt());
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    String _arg2;
                    _arg2 = data.readString();
                    String _arg3;
                    _arg3 = data.readString();
                    this.onStartProxyResult(_arg0, _arg1, _arg2, _arg3);
                    break;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            // True marks the code as handled; since every callback is one-way, nothing is written
            // into reply.
            return true;
        }

        /**
         * Proxy used on the service side to reach the client's callback binder held in mRemote.
         */
        public static class Proxy implements IProxyServiceCallback {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onStateChanged(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    // FLAG_ONEWAY sends the event without waiting, so the service continues before
                    // the client has handled it.
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDealSucceed(String orderId, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(orderId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onDealSucceed, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDealFailed(String orderId, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(orderId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onDealFailed, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onNoNetConnect() {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(Stub.TRANSACTION_onNoNetConnect, _data, null, FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable $ex) {
                    // Lets a RemoteException escape a method that declares none, through the
                    // generic unchecked rethrow.
                    throw rethrowUnchecked($ex);
                }
            }

            @Override
            public void onFalconSdkInitFailed() {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(TRANSACTION_onFalconSdkInitFailed, _data, null, FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable $ex) {
                    throw rethrowUnchecked($ex);
                }
            }

            @Override
            public void onStartProxyResult(boolean result, boolean noNet, String playgroundAddress, String callerMagic) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans are encoded as 1 or 0, which onTransact turns back into booleans
                    // with a nonzero test.
                    _data.writeInt(((result) ? (1) : (0)));
                    _data.writeInt(((noNet) ? (1) : (0)));
                    _data.writeString(playgroundAddress);
                    _data.writeString(callerMagic);
                    mRemote.transact(TRANSACTION_onStartProxyResult, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            // Rethrows any throwable, checked ones included, without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        /**
         * Codes run from offset 0 to 5 in declaration order; for example, with
         * FIRST_CALL_TRANSACTION equal to 1, onStartProxyResult is 6, and both processes must use
         * the same values.
         */
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_onDealSucceed = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_onDealFailed = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_onNoNetConnect = (IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_onFalconSdkInitFailed = (IBinder.FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_onStartProxyResult = (IBinder.FIRST_CALL_TRANSACTION + 5);
    }
}

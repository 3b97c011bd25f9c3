/*
 * Defines the binder contract a client uses to drive a proxy service in another process, and the
 * marshalling code for both ends of it. A client turns an IBinder into an IProxyService with
 * Stub.asInterface and then calls through Proxy. Proxy writes the descriptor token and the
 * arguments into a Parcel and sends them with a transaction code. On the service side,
 * Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * concrete subclass. Each side must agree on the descriptor, the transaction codes and the
 * argument order. Callbacks travel the other way as binders of IProxyServiceCallback.
 */
package world.letsgo.booster.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProxyService extends IInterface {
    /**
     * Proxy writes this token at the head of every call parcel, and Stub.onTransact checks it with
     * enforceInterface; asInterface also uses it for its in-process lookup, so both processes must
     * hold the same string.
     */
    String DESCRIPTOR = "world.letsgo.booster.android.aidl.IProxyService";

    /**
     * Proxy sends this call as one-way, so it returns before the service has handled it and cannot
     * report whether registration took effect.
     */
    void registerCallback(IProxyServiceCallback callback) throws RemoteException;

    /**
     * Unlike most methods here, this one declares no RemoteException; Proxy rethrows binder
     * failures unchecked, so callers can still receive a RemoteException that the compiler does
     * not make them catch.
     */
    void unregisterCallback(IProxyServiceCallback callback);

    /**
     * getState and getLinkInfo are the only calls here that block for a reply; every other method
     * is sent one-way.
     */
    int getState() throws RemoteException;

    void setLogLevel(long level) throws RemoteException;

    void updateAccount(String userId, String token) throws RemoteException;

    void start(String webgoId) throws RemoteException;

    void stop(String webgoId) throws RemoteException;

    String getLinkInfo() throws RemoteException;

    /**
     * Like the other debug methods below, this declares no checked exception, and Proxy sends it
     * one-way with the same unchecked rethrow as unregisterCallback.
     */
    void debugSdkCrash(long state);

    void debugVpnProcessCrash();

    void debugIncreaseMemoryOnHeap(long size);

    void debugFreeMemoryOnHeap();

    void debugAllMemoryGC();

    /**
     * Default implementation for IProxyService.
     */
    public static class Default implements IProxyService {
        @Override
        public void registerCallback(IProxyServiceCallback callback) {
        }

        @Override
        public void unregisterCallback(IProxyServiceCallback callback) {
        }

        @Override
        public int getState() {
            // The no-op default reports state 0 and, below, a null link info.
            return 0;
        }

        @Override
        public void setLogLevel(long level) {
        }

        @Override
        public void updateAccount(String userId, String token) {
        }

        @Override
        public void start(String webgoId) {
        }

        @Override
        public void stop(String webgoId) {
        }

        @Override
        public String getLinkInfo() {
            return null;
        }

        @Override
        public void debugSdkCrash(long state) {
        }

        @Override
        public void debugVpnProcessCrash() {
        }

        @Override
        public void debugIncreaseMemoryOnHeap(long size) {
        }

        @Override
        public void debugFreeMemoryOnHeap() {
        }

        @Override
        public void debugAllMemoryGC() {
        }

        @Override
        public IBinder asBinder() {
            // A null binder means a Default instance cannot be sent to another process; it only
            // serves as a local no-op.
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IProxyService {
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor here lets queryLocalInterface in asInterface return this
            // object directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IProxyService interface,
         * generating a proxy if needed.
         */
        public static IProxyService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process, the object comes back as is, so calls skip parcels and run
            // synchronously on the caller's thread, including the calls that Proxy marks one-way.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IProxyService))) {
                return ((IProxyService) iin);
            }
            // For a binder from another process, the lookup yields nothing and a Proxy wraps it.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only codes in the user call range carry the token, so system codes such as
            // INTERFACE_TRANSACTION are not checked.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            // Each case reads arguments in exactly the order the matching Proxy method wrote them;
            // reordering either side would hand values to the wrong parameters.
            switch (code) {
                case TRANSACTION_registerCallback: {
                    IProxyServiceCallback _arg0;
                    // The received binder goes through the callback's own asInterface, so the
                    // service gets a proxy back into the caller's process, the local object if
                    // both are in one process, or null if a null callback was sent.
                    _arg0 = IProxyServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    break;
                }
                case TRANSACTION_unregisterCallback: {
                    IProxyServiceCallback _arg0;
                    _arg0 = IProxyServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    break;
                }
                case TRANSACTION_getState: {
                    // writeNoException goes before the result because Proxy.getState calls
                    // readException before readInt; dropping it would shift every read by one
                    // field.
                    int _result = this.getState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_setLogLevel: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.setLogLevel(_arg0);
                    break;
                }
                case TRANSACTION_updateAccount: {
                    String _arg0;
                    // userId is read first and token second, matching the write order in
                    // Proxy.updateAccount.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.updateAccount(_arg0, _arg1);
                    break;
                }
                case TRANSACTION_start: {
                    String _arg0;
                    _arg0 = data.readString();
                    this.start(_arg0);
                    break;
                }
                case TRANSACTION_stop: {
                    String _arg0;
                    _arg0 = data.readString();
                    this.stop(_arg0);
                    break;
                }
                case TRANSACTION_getLinkInfo: {
                    String _result = this.getLinkInfo();
                    reply.writeNoException();
                    reply.writeString(_result);
                    break;
                }
                case TRANSACTION_debugSdkCrash: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.debugSdkCrash(_arg0);
                    break;
                }
                case TRANSACTION_debugVpnProcessCrash: {
                    this.debugVpnProcessCrash();
                    break;
                }
                case TRANSACTION_debugIncreaseMemoryOnHeap: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.debugIncreaseMemoryOnHeap(_arg0);
                    break;
                }
                case TRANSACTION_debugFreeMemoryOnHeap: {
                    this.debugFreeMemoryOnHeap();
                    break;
                }
                case TRANSACTION_debugAllMemoryGC: {
                    this.debugAllMemoryGC();
                    break;
                }
                // Unknown codes go to Binder's own handling rather than being reported as handled.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            // Returning true marks the code as handled; one-way cases write nothing into reply.
            return true;
        }

        /**
         * Client-side implementation that turns each method call into a transaction on mRemote,
         * the binder of the service process.
         */
        public static class Proxy implements IProxyService {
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
            public void registerCallback(IProxyServiceCallback callback) throws RemoteException {
                // Parcels come from a shared pool, so the finally block returns this one even when
                // transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    // With FLAG_ONEWAY, no reply parcel is needed and transact returns without
                    // waiting for the service.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IProxyServiceCallback callback) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeStrongInterface(callback);
                        mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, null, FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable $ex) {
                    // Routes the caught throwable through rethrowUnchecked, so a RemoteException
                    // leaves this method without a throws clause.
                    throw rethrowUnchecked($ex);
                }
            }

            @Override
            public int getState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking call, so the calling thread waits until the
                    // service has filled _reply.
                    mRemote.transact(Stub.TRANSACTION_getState, _data, _reply, 0);
                    // readException consumes the status header from writeNoException and rethrows
                    // an exception if the service reported one; only after that does the int
                    // result start.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Both parcels go back to the pool, reply first, whether the call succeeded or
                    // threw.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setLogLevel(long level) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The level is sent as a 64-bit long and read back with readLong in
                    // onTransact.
                    _data.writeLong(level);
                    mRemote.transact(TRANSACTION_setLogLevel, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void updateAccount(String userId, String token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userId);
                    _data.writeString(token);
                    mRemote.transact(Stub.TRANSACTION_updateAccount, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void start(String webgoId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(webgoId);
                    mRemote.transact(Stub.TRANSACTION_start, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void stop(String webgoId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(webgoId);
                    mRemote.transact(Stub.TRANSACTION_stop, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public String getLinkInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Blocking like getState; a null string written by the service comes back as
                    // null.
                    mRemote.transact(Stub.TRANSACTION_getLinkInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void debugSdkCrash(long state) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeLong(state);
                        mRemote.transact(TRANSACTION_debugSdkCrash, _data, null, FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable $ex) {
                    throw rethrowUnchecked($ex);
                }
            }

            @Override
            public void debugVpnProcessCrash() {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(Stub.TRANSACTION_debugVpnProcessCrash, _data, null, FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable $ex) {
                    throw rethrowUnchecked($ex);
                }
            }

            @Override
            public void debugIncreaseMemoryOnHeap(long size) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeLong(size);
                        mRemote.transact(Stub.TRANSACTION_debugIncreaseMemoryOnHeap, _data, null, FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable $ex) {
                    throw rethrowUnchecked($ex);
                }
            }

            @Override
            public void debugFreeMemoryOnHeap() {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(TRANSACTION_debugFreeMemoryOnHeap, _data, null, FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable $ex) {
                    throw rethrowUnchecked($ex);
                }
            }

            @Override
            public void debugAllMemoryGC() {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(Stub.TRANSACTION_debugAllMemoryGC, _data, null, FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable $ex) {
                    throw rethrowUnchecked($ex);
                }
            }

            // Rethrows any throwable, checked ones included, without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        /**
         * The numbers do not follow declaration order, yet both processes must use identical
         * values; with FIRST_CALL_TRANSACTION equal to 1, registerCallback is 2 and getState is 1,
         * and changing one number on only one side would dispatch a call to another method.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_setLogLevel = (IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_updateAccount = (IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 7);

        static final int TRANSACTION_getLinkInfo = (IBinder.FIRST_CALL_TRANSACTION + 6);

        static final int TRANSACTION_debugSdkCrash = (IBinder.FIRST_CALL_TRANSACTION + 8);

        static final int TRANSACTION_debugVpnProcessCrash = (IBinder.FIRST_CALL_TRANSACTION + 9);

        static final int TRANSACTION_debugIncreaseMemoryOnHeap = (IBinder.FIRST_CALL_TRANSACTION + 10);

        static final int TRANSACTION_debugFreeMemoryOnHeap = (IBinder.FIRST_CALL_TRANSACTION + 11);

        /**
         * Offsets 0 to 12 are each used once, covering all 13 methods with no gap or duplicate.
         */
        static final int TRANSACTION_debugAllMemoryGC = (IBinder.FIRST_CALL_TRANSACTION + 12);
    }
}

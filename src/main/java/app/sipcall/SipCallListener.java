/*
 * Defines call-event callbacks that can be delivered across processes over a Binder. A receiver
 * subclasses Stub and implements the callbacks; its onTransact checks the descriptor and turns
 * transaction codes 1 to 12 back into method calls. A sender gets a SipCallListener from
 * asInterface, which returns the Stub itself in the same process or a Proxy otherwise. Each Proxy
 * method writes the descriptor and its arguments into a Parcel and makes a blocking transact with
 * the matching code. Both sides must agree on the descriptor string, every code and the order of
 * arguments, because the Stub's reads mirror the Proxy's writes exactly.
 */
package app.sipcall;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SipCallListener extends IInterface
{
	/**
	 * Transaction code 1, no arguments.
	 */
	void onCallConnected();
	
	/**
	 * Code 2, no arguments.
	 */
	void onCallEnded() throws RemoteException;
	
	/**
	 * Code 11, one int.
	 */
	void onCallProgress(int state);
	
	/**
	 * Code 4, one string.
	 */
	void onCallError(String message);
	
	/**
	 * Code 3, one string.
	 */
	void onRinging(String fromNumber) throws RemoteException;
	
	/**
	 * Code 5, one string.
	 */
	void onCallMessage(String message) throws RemoteException;
	
	/**
	 * Code 8, one int.
	 */
	void onCallState(int state) throws RemoteException;
	/**
	 * Code 10, one int.
	 */
	void onHoldChanged(int hold) throws RemoteException;
	/**
	 * Code 12: two strings followed by eight ints, in parameter order.
	 */
	void onCallDetails(String sessionId, String number, int rate, int balance, int duration, int leg1Status,
					   int leg1Reason, int leg2Status, int leg2Reason, int total)
	throws RemoteException;
	/**
	 * Code 7, one int.
	 */
	void onMuteChanged(int mute) throws RemoteException;
	/**
	 * Code 6, no arguments.
	 */
	void onCallFailed() throws RemoteException;
	/**
	 * Code 9, no arguments.
	 */
	void onCallHangup() throws RemoteException;
	
	
	
	/**
	 * Receiving side; being a Binder, it can be passed through IPC, and asInterface on the other
	 * side wraps the reference it receives in a Proxy.
	 */
	abstract class Stub extends Binder implements SipCallListener
	{
		public Stub()
        {
            // Registers this object under the descriptor, so queryLocalInterface on it returns it
            // directly within the same process.
            this.attachInterface(this, "com.xcall.sipsdk.ISipCallListener");
        }

        /**
         * A same-process binder yields the local object with no marshalling; a binder from another
         * process, whose queryLocalInterface gives null, is wrapped in a new Proxy on each call.
         */
        public static SipCallListener asInterface(IBinder binder)
        {
            if (binder==null) return null;

            IInterface inf = binder.queryLocalInterface("com.xcall.sipsdk.ISipCallListener");
            if (inf != null && inf instanceof SipCallListener)
                return (SipCallListener)inf;
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String desc="com.xcall.sipsdk.ISipCallListener";
            // A descriptor query carries no interface token, so it is answered before
            // enforceInterface runs.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(desc);
                return true;
            }
            // Only codes 1 to 12 belong to this interface.
            if (code < 1 || code > 12) return super.onTransact(code, data, reply, flags);

            // Checks the token the proxy wrote with writeInterfaceToken; a different descriptor
            // makes this throw instead of dispatching.
            data.enforceInterface("com.xcall.sipsdk.ISipCallListener");
            switch (code) {
                case 1:
                {
                    this.onCallConnected();
                    // Writes the no-exception marker that the proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                }
                case 2:
                {
                    this.onCallEnded();
                    reply.writeNoException();
                    return true;
                }
                case 3:
                {
                    // Reads the single string the proxy wrote for onRinging.
                    this.onRinging(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 4:
                {
                    this.onCallError(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 5:
                {
                    this.onCallMessage(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 6:
                {
                    this.onCallFailed();
                    reply.writeNoException();
                    return true;
                }
                case 7:
                {
                    // Reads the single int the proxy wrote for onMuteChanged.
                    this.onMuteChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 8:
                {
                    this.onCallState(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 9:
                {
                    this.onCallHangup();
                    reply.writeNoException();
                    return true;
                }
                case 10:
                {
                    this.onHoldChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 11:
                {
                    // Code 11 reaches onCallProgress, while code 8 reaches onCallState, although
                    // both carry one int.
                    this.onCallProgress(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 12:
                {
                    // Java evaluates arguments left to right, so these reads consume the parcel in
                    // the order the proxy wrote it: session id, number, then the eight ints.
                    this.onCallDetails(data.readString(),data.readString(),
                            data.readInt(),data.readInt(),data.readInt(),data.readInt(),data.readInt(),data.readInt(),data.readInt(),data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Returns the fallback used when transact reports a code as unhandled; it is null until
         * something assigns Proxy.defaultImpl.
         */
        public static SipCallListener getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * Sender-side wrapper around a remote binder; every method takes two pooled Parcels and
         * recycles both in finally, on the early-return path as well.
         */
        private static class Proxy implements SipCallListener {

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            private IBinder remote;

            /**
             * Public and static, so one fallback serves every Proxy; it is called with the same
             * arguments when transact returns false.
             */
            public static SipCallListener defaultImpl;

            @Override
            public IBinder asBinder() {
                // Handing back the remote binder lets this listener be written into another Parcel
                // and reach the same receiver.
                return remote;
            }

            @Override
            public void onCallConnected() {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xcall.sipsdk.ISipCallListener");
                    boolean _status;
                    // Flags 0 make this a two-way call that blocks until the receiver's onTransact
                    // returns.
                    _status = remote.transact(1, _data, _reply, 0);
                    // transact returns false when the receiver did not handle the code; only then,
                    // and only with a default set, is the call handed to defaultImpl instead of
                    // reading a reply.
                    if (!_status && SipCallListener.Stub.getDefaultImpl() != null) {
                        SipCallListener.Stub.getDefaultImpl().onCallConnected();
                        return;
                    }
                    // Rethrows an exception the receiver wrote into the reply, or consumes its
                    // no-exception marker; runtime exceptions still pass through the catch below.
                    _reply.readException();
                }
                catch (RemoteException ex) {
                    // this call declares no RemoteException; a dead remote side is ignored
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCallEnded() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xcall.sipsdk.ISipCallListener");
                    boolean _status;
                    _status = remote.transact(2, _data, _reply, 0);
                    if (!_status && SipCallListener.Stub.getDefaultImpl() != null) {
                        SipCallListener.Stub.getDefaultImpl().onCallEnded();
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCallError(String message) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xcall.sipsdk.ISipCallListener");
                    // The message is the only payload; case 4 reads it back with readString.
                    _data.writeString(message);
                    boolean _status;
                    _status = remote.transact(4, _data, _reply, 0);
                    if (!_status && SipCallListener.Stub.getDefaultImpl() != null) {
                        SipCallListener.Stub.getDefaultImpl().onCallError(message);
                        return;
                    }
                    _reply.readException();
                }
                catch (RemoteException ex) {
                    // this call declares no RemoteException; a dead remote side is ignored
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCallProgress(int state) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xcall.sipsdk.ISipCallListener");
                    // The state int is sent under code 11, which the receiver routes to
                    // onCallProgress, not onCallState.
                    _data.writeInt(state);
                    boolean _status;
                    _status = remote.transact(11, _data, _reply, 0);
                    if (!_status && SipCallListener.Stub.getDefaultImpl() != null) {
                        SipCallListener.Stub.getDefaultImpl().onCallProgress(state);
                        return;
                    }
                    _reply.readException();
                }
                catch (RemoteException ex) {
                    // this call declares no RemoteException; a dead remote side is ignored
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCallState(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xcall.sipsdk.ISipCallListener");
                    // Code 8 routes to onCallState; compare onCallProgress, which uses 11.
                    _data.writeInt(state);
                    boolean _status;
                    _status = remote.transact(8, _data, _reply, 0);
                    if (!_status && SipCallListener.Stub.getDefaultImpl() != null) {
                        SipCallListener.Stub.getDefaultImpl().onCallState(state);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRinging(String fromNumber) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xcall.sipsdk.ISipCallListener");
                    // Pairs with case 3 in onTransact, which passes the string to onRinging.
                    _data.writeString(fromNumber);
                    boolean _status;
                    _status = remote.transact(3, _data, _reply, 0);
                    if (!_status && SipCallListener.Stub.getDefaultImpl() != null) {
                        SipCallListener.Stub.getDefaultImpl().onRinging(fromNumber);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCallMessage(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xcall.sipsdk.ISipCallListener");
                    // Sent under code 5 and delivered to onCallMessage.
                    _data.writeString(message);
                    boolean _status;
                    _status = remote.transact(5, _data, _reply, 0);
                    if (!_status && SipCallListener.Stub.getDefaultImpl() != null) {
                        SipCallListener.Stub.getDefaultImpl().onCallMessage(message);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onHoldChanged(int hold) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xcall.sipsdk.ISipCallListener");
                    // The hold value travels under code 10.
                    _data.writeInt(hold);
                    boolean _status;
                    _status = remote.transact(10, _data, _reply, 0);
                    if (!_status && SipCallListener.Stub.getDefaultImpl() != null) {
                        SipCallListener.Stub.getDefaultImpl().onHoldChanged(hold);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCallDetails(String sessionId, String number, int rate, int balance, int duration, int leg1Status,
									  int leg1Reason, int leg2Status, int leg2Reason, int total) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // These writes must keep their order: two strings, then rate, balance,
                    // duration, leg1Status, leg1Reason, leg2Status, leg2Reason and total, matching
                    // the reads in case 12. Swapping two ints would deliver each value to the
                    // other parameter with no error.
                    _data.writeInterfaceToken("com.xcall.sipsdk.ISipCallListener");
                    _data.writeString(sessionId);
                    _data.writeString(number);
                    _data.writeInt(rate);
                    _data.writeInt(balance);
                    _data.writeInt(duration);
                    _data.writeInt(leg1Status);
                    _data.writeInt(leg1Reason);
                    _data.writeInt(leg2Status);
                    _data.writeInt(leg2Reason);
                    _data.writeInt(total);
                    boolean _status;
                    _status = remote.transact(12, _data, _reply, 0);
                    if (!_status && SipCallListener.Stub.getDefaultImpl() != null) {
                        SipCallListener.Stub.getDefaultImpl().onCallDetails(sessionId, number, rate, balance, duration, leg1Status,
                                leg1Reason, leg2Status, leg2Reason, total);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMuteChanged(int mute) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xcall.sipsdk.ISipCallListener");
                    // Code 7 carries the mute int.
                    _data.writeInt(mute);
                    boolean _status;
                    _status = remote.transact(7, _data, _reply, 0);
                    if (!_status && SipCallListener.Stub.getDefaultImpl() != null) {
                        SipCallListener.Stub.getDefaultImpl().onMuteChanged(mute);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCallFailed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xcall.sipsdk.ISipCallListener");
                    boolean _status;
                    // Code 6 sends only the interface token.
                    _status = remote.transact(6, _data, _reply, 0);
                    if (!_status && SipCallListener.Stub.getDefaultImpl() != null) {
                        SipCallListener.Stub.getDefaultImpl().onCallFailed();
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCallHangup() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xcall.sipsdk.ISipCallListener");
                    boolean _status;
                    // Code 9 sends only the interface token; onCallEnded, onCallFailed and
                    // onCallHangup each use their own code: 2, 6 and 9.
                    _status = remote.transact(9, _data, _reply, 0);
                    if (!_status && SipCallListener.Stub.getDefaultImpl() != null) {
                        SipCallListener.Stub.getDefaultImpl().onCallHangup();
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
	}
	
}

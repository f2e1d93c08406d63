/*
 * Defines a Binder interface with one call, talkDone(id, error), and the code that carries it
 * between processes. The receiving side extends Stub, whose onTransact unpacks incoming parcels
 * and calls the subclass's talkDone. A caller turns an IBinder into an ITalkControl with
 * asInterface. If the binder lives in this process, asInterface returns the local Stub; otherwise
 * it wraps the binder in Proxy, which packs the arguments and sends the transaction.
 */
package obmero.android.hearway;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITalkControl extends IInterface {

    public abstract void talkDone(int id, boolean error) throws RemoteException;

    abstract class Stub extends Binder implements ITalkControl {
        private static final String DESCRIPTOR =
            "obmero.android.hearway.ITalkControl";

        /**
         * Proxy and onTransact share this transaction code, so both sides must agree on it and on
         * the parcel layout.
         */
        static final int TRANSACTION_talkDone = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITalkControl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A non-null result means the binder lives in this process, so calls go straight to
            // the object without any parceling.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof ITalkControl) {
                return (ITalkControl)iInterface;
            }
            
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case IBinder.INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            case TRANSACTION_talkDone: {
                data.enforceInterface(DESCRIPTOR);
                int id = data.readInt();
                // The boolean travels as an int: any non-zero value reads as true, which matches
                // the 1/0 that Proxy writes.
                boolean error = data.readInt() != 0;
                talkDone(id, error);
                reply.writeNoException();
                return true;
            }
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITalkControl {
            private IBinder mRemote;

            Proxy(IBinder r) {
                mRemote = r;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void talkDone(int id, boolean error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    data.writeInt(error ? 1 : 0);
                    // Flags 0 makes the call synchronous: it blocks until the remote talkDone
                    // returns. readException then rethrows any exception reported in the reply.
                    mRemote.transact(TRANSACTION_talkDone, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}

/*
 * Defines a remote service interface and its Binder plumbing for routes, navigation points, path
 * points, spoken guide lines, an audio cache, banners and a talk switch. Stub.asInterface returns
 * the service object itself in the same process, otherwise a Proxy that writes the interface token
 * and arguments into a Parcel, transacts with a code and reads the reply. On the service side,
 * onTransact reads the arguments in the same order, calls the implementation and writes a
 * no-exception header before the result. Both sides must agree on codes, argument order and types,
 * or values are read misaligned.
 */
package obmero.android.hearway;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import nith.develop.android.Banner;
import nith.develop.android.GeoPunkt;

public interface IGuide extends IInterface{
   /**
    * Sent as one string, four doubles and two strings in this order; answered with a single
    * string.
    */
   String requestGuide(String id, double latStart, double lngStart, double latDest, double lngDest, String language, String navigationType) throws RemoteException;
		
   /**
    * Travels as a typed list of NavigationPoint, rebuilt through its CREATOR.
    */
   List<NavigationPoint> getNavigationPoints() throws RemoteException;
		
   /**
    * Travels as a typed GeoPunkt array, rebuilt through its CREATOR.
    */
   GeoPunkt[] getPath() throws RemoteException;
		
   String speakGuideLine(String navPointNumber) throws RemoteException;
		
   void cleanUpAudioCache() throws RemoteException;

   String requestBanner(double lat, double lon, int PointOfInterest) throws RemoteException;
	
   /**
    * A null banner is carried as a leading int 0, a present one as 1 followed by the banner.
    */
   Banner getBanner(int ad_id) throws RemoteException;
		
   String bannerClicked(int ad_id) throws RemoteException;

   /**
    * The boolean travels as int 1 for true and 0 for false.
    */
   void TalkEnable(int processID, boolean on) throws RemoteException;
   
   /**
    * Service implementations extend this and supply the nine methods; incoming calls reach them
    * through onTransact.
    */
   abstract class Stub extends Binder implements IGuide {
		/**
		 * Written first in every request and checked by enforceInterface, so both sides must use
		 * the same string.
		 */
		private static final String DESCRIPTOR = "obmero.android.hearway.IGuide";

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION, so getBanner, for example, is that base plus
		 * 6; Proxy and onTransact share these constants, so renumbering one breaks the pairing.
		 */
		static final int TRANSACTION_requestGuide = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getNavigationPoints = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getPath = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_speakGuideLine = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_cleanUpAudioCache = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_requestBanner = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getBanner = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_bannerClicked = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_TalkEnable = (IBinder.FIRST_CALL_TRANSACTION + 8);
				
		/**
		 * Client-side implementation used across processes. Each method obtains two Parcels,
		 * writes the token and arguments, makes a blocking transact, rethrows any remote exception
		 * and reads the result. It recycles both Parcels in finally, even when the call throws.
		 */
		private static class Proxy implements IGuide {
			private IBinder mRemote;

			Proxy(IBinder remote) {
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
			public String requestGuide(String id, double latStart, double lngStart, double latDest, double lngDest, String language, String navigationType) throws RemoteException {
				// Pooled Parcels for request and reply; the finally block returns both.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					_data.writeDouble(latStart);
					_data.writeDouble(lngStart);
					_data.writeDouble(latDest);
					_data.writeDouble(lngDest);
					_data.writeString(language);
					_data.writeString(navigationType);
					// Flags 0 makes this a two-way call that waits for the reply.
					mRemote.transact(Stub.TRANSACTION_requestGuide, _data, _reply, 0);
					// Rethrows an exception the service wrote instead of a result, before any
					// value is read.
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public List<NavigationPoint> getNavigationPoints() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<NavigationPoint> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getNavigationPoints, _data, _reply, 0);
					_reply.readException();
					// Must mirror writeTypedList on the service side.
					_result = _reply.createTypedArrayList(NavigationPoint.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public GeoPunkt[] getPath() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				GeoPunkt[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPath, _data, _reply, 0);
					_reply.readException();
					// Must mirror writeTypedArray on the service side.
					_result = _reply.createTypedArray(GeoPunkt.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String speakGuideLine(String navPointNumber) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(navPointNumber);
					mRemote.transact(Stub.TRANSACTION_speakGuideLine, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void cleanUpAudioCache() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_cleanUpAudioCache, _data, _reply, 0);
					// No result follows, but this still surfaces a remote exception.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String requestBanner(double lat, double lon, int PointOfInterest) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeDouble(lat);
					_data.writeDouble(lon);
					// The order lat, lon, int must match the reads in the requestBanner case.
					_data.writeInt(PointOfInterest);
					mRemote.transact(Stub.TRANSACTION_requestBanner, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public Banner getBanner(int ad_id) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Banner _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(ad_id);
					mRemote.transact(Stub.TRANSACTION_getBanner, _data, _reply, 0);
					_reply.readException();
					// Presence flag written by the getBanner case: 0 means the service returned
					// null.
					if (0 != _reply.readInt()) {
						_result = Banner.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String bannerClicked(int ad_id) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(ad_id);
					mRemote.transact(Stub.TRANSACTION_bannerClicked, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void TalkEnable(int processID, boolean on) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(processID);
					_data.writeInt(on ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_TalkEnable, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface finds it when client
			// and service share a process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IGuide interface, generating a proxy
		 * if needed.
		 */
		public static IGuide asInterface(IBinder obj) {
			// A null binder yields null rather than a Proxy.
			if (obj == null) {
				return null;
			}
			// Same-process case: the Stub itself is returned and calls skip Parcel marshalling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IGuide) {
				return (IGuide) iin;
			}
			// Remote binder: calls go through a Proxy.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			String _arg0;
			String _result;
			double _arg1, _arg2, _arg3, _arg4;
			List<NavigationPoint> _result2;
			GeoPunkt[] _result3;		
			double _lat, _lon;
			int _arg7;
			
			switch (code) {
				// Answers the descriptor query for this interface without calling any method.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
	
				case TRANSACTION_requestGuide: {
					// Throws SecurityException when the caller's token differs from DESCRIPTOR,
					// before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					_arg0 = data.readString();
					_arg1 = data.readDouble();
					_arg2 = data.readDouble();
					_arg3 = data.readDouble();
					_arg4 = data.readDouble();
					String _arg5 = data.readString();
					String _arg6 = data.readString();
					_result = this.requestGuide(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
					// The no-exception header goes first because the Proxy calls readException
					// before reading the result.
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_getNavigationPoints: {
					data.enforceInterface(DESCRIPTOR);
					_result2 = this.getNavigationPoints();
					reply.writeNoException();
					reply.writeTypedList(_result2);
					return true;
				}
				case TRANSACTION_getPath: {
					data.enforceInterface(DESCRIPTOR);
					_result3 = this.getPath();
					reply.writeNoException();
					// The flag tells each element that it is being written as a return value.
					reply.writeTypedArray(_result3, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					return true;
				}
				case TRANSACTION_speakGuideLine: {
					data.enforceInterface(DESCRIPTOR);
					_arg0 = data.readString();
					_result = this.speakGuideLine(_arg0);
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_cleanUpAudioCache: {
					data.enforceInterface(DESCRIPTOR);
					this.cleanUpAudioCache();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_requestBanner: {
					data.enforceInterface(DESCRIPTOR);
					_lat = data.readDouble();
					_lon = data.readDouble();
					_arg7 = data.readInt();
					_result = this.requestBanner(_lat, _lon, _arg7);
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_getBanner: {
					data.enforceInterface(DESCRIPTOR);
					_arg7 = data.readInt();
					Banner b = this.getBanner(_arg7);
					reply.writeNoException();
					// Writes the presence flag that the Proxy checks before creating a Banner.
					if (b!= null) {
						reply.writeInt(1);
						b.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_bannerClicked: {
					data.enforceInterface(DESCRIPTOR);
					_arg7 = data.readInt();
					_result = this.bannerClicked(_arg7);
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_TalkEnable: {
					data.enforceInterface(DESCRIPTOR);
					_arg7 = data.readInt();
					// Any nonzero int counts as true, not only 1.
					boolean _on = 0 != data.readInt();
					TalkEnable(_arg7, _on);
					reply.writeNoException();
					return true;
				}
			}
			// Codes not handled here go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}
}

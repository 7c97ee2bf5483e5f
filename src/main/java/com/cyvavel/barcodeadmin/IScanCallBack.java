/*
 * Defines the callback a scanning service uses to hand a decoded barcode string or an integer
 * result code back to a client. A client extends ScanCallBackStub and implements both methods. The
 * service turns the received binder into a callback with asInterface and calls it. For a remote
 * client that call goes through ScanCallBackProxy, which writes the arguments into a Parcel that
 * the client's onTransact reads back in the same order.
 */
package com.cyvavel.barcodeadmin;

import android.os.RemoteException;

public interface IScanCallBack extends android.os.IInterface {

	void onResultCode(int resultCode) throws RemoteException;

	void onResult(java.lang.String barcodeStr) throws RemoteException;

	static abstract class ScanCallBackStub extends android.os.Binder implements
			IScanCallBack {
		/**
		 * Returns null for a null binder and the local object when the binder lives in this
		 * process. Otherwise it returns a proxy that forwards calls across processes.
		 */
		public static IScanCallBack asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj
					.queryLocalInterface("com.cyvavel.barcodeadmin.IScanCallBack");
			if (((iin != null) && (iin instanceof IScanCallBack))) {
				return ((IScanCallBack) iin);
			}
			return new ScanCallBackProxy(obj);
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.cyvavel.barcodeadmin.IScanCallBack");
				return true;
			}
			case TRANSACTION_onResult: {
				data.enforceInterface("com.cyvavel.barcodeadmin.IScanCallBack");
				java.lang.String barcodeStr = data.readString();
				this.onResult(barcodeStr);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onResultCode: {
				data.enforceInterface("com.cyvavel.barcodeadmin.IScanCallBack");
				int resultCode = data.readInt();
				this.onResultCode(resultCode);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The stub and the proxy both use these codes, so they stay in step: onResult is
		 * FIRST_CALL_TRANSACTION and onResultCode is the next one.
		 */
		static final int TRANSACTION_onResult = android.os.IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onResultCode = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;		

		private static class ScanCallBackProxy implements IScanCallBack {
			private android.os.IBinder mRemote;

			ScanCallBackProxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onResult(java.lang.String barcodeStr)
					throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.cyvavel.barcodeadmin.IScanCallBack");
					_data.writeString(barcodeStr);
					// Flag 0 makes this a blocking two-way call, and readException rethrows any
					// exception the client's method reported. The finally block recycles both
					// parcels even when transact throws.
					mRemote.transact(ScanCallBackStub.TRANSACTION_onResult, _data, _reply,
							0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onResultCode(int resultCode) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.cyvavel.barcodeadmin.IScanCallBack");
					_data.writeInt(resultCode);
					mRemote.transact(ScanCallBackStub.TRANSACTION_onResultCode, _data, _reply,
							0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}

	}

}

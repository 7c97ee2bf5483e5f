/*
 * Defines a Binder interface through which clients start and stop scanning, reset state, reload or
 * apply settings, read or set the code type, filter barcodes and register result callbacks.
 * ScanAidlStub is the service side: a service extends it and implements the ten declared methods.
 * Its onTransact unpacks each incoming Parcel by transaction code and calls the matching method.
 * Callback binders are wrapped with IScanCallBack.ScanCallBackStub.asInterface before they are
 * registered.
 */
package com.cyvavel.barcodeadmin;

import com.cyvavel.barcodeadmin.entity.IScanSetting;

public interface IScanAIDL extends android.os.IInterface {
	void startScan();

	void stopScan();

	void resetState();

	void reloadSettings();

	int getCodeType();

	void setCodeType(int type);

	void applySettings(IScanSetting iss);

	void setBarcodeFilter(String barcodeStr);

	void registerCallback(IScanCallBack cb);

	void registerNamedCallback(String action, IScanCallBack cb);

	static abstract class ScanAidlStub extends android.os.Binder
			implements IScanAIDL {
		/**
		 * attachInterface ties this object to the descriptor, so a queryLocalInterface on this
		 * binder from the same process returns the object itself rather than a proxy.
		 */
		public ScanAidlStub() {
			this.attachInterface(this, "com.cyvavel.barcodeadmin.IScanAIDL");
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			// Each call case first checks the caller's interface token against the descriptor,
			// which rejects parcels meant for another interface. It then reads arguments in the
			// order the caller wrote them and writes the no-exception header before any result.
			switch (code) {
			// INTERFACE_TRANSACTION is the framework's descriptor query; it is answered with the
			// descriptor and needs no token check.
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.cyvavel.barcodeadmin.IScanAIDL");
				return true;
			}
			case TRANSACTION_registerCallback: {
				data.enforceInterface("com.cyvavel.barcodeadmin.IScanAIDL");
				// A binder from the same process becomes the local callback object, any other
				// becomes a proxy, and a null binder gives a null callback.
				registerCallback(IScanCallBack.ScanCallBackStub.asInterface(data
						.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_startScan: {
				data.enforceInterface("com.cyvavel.barcodeadmin.IScanAIDL");
				this.startScan();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopScan: {
				data.enforceInterface("com.cyvavel.barcodeadmin.IScanAIDL");
				this.stopScan();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_resetState: {
				data.enforceInterface("com.cyvavel.barcodeadmin.IScanAIDL");
				this.resetState();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_reloadSettings: {
				data.enforceInterface("com.cyvavel.barcodeadmin.IScanAIDL");
				this.reloadSettings();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getCodeType: {
				data.enforceInterface("com.cyvavel.barcodeadmin.IScanAIDL");
				int _result = this.getCodeType();
				// The result int follows the no-exception header, so the caller must read the
				// header first.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setCodeType: {
				data.enforceInterface("com.cyvavel.barcodeadmin.IScanAIDL");
				int type = data.readInt();
				this.setCodeType(type);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setBarcodeFilter: {
				data.enforceInterface("com.cyvavel.barcodeadmin.IScanAIDL");
				String barcodeStr = data.readString();
				this.setBarcodeFilter(barcodeStr);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_registerNamedCallback: {
				data.enforceInterface("com.cyvavel.barcodeadmin.IScanAIDL");
				String _arg0 = data.readString();
				IScanCallBack _arg1 = IScanCallBack.ScanCallBackStub
						.asInterface(data.readStrongBinder());
				this.registerNamedCallback(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_applySettings: {
				data.enforceInterface("com.cyvavel.barcodeadmin.IScanAIDL");
				IScanSetting _arg0;
				// A leading int says whether a settings object follows: nonzero means an
				// IScanSetting parcel comes next, and zero means the caller passed null, which is
				// handed on as null.
				if ((0 != data.readInt())) {
					_arg0 = IScanSetting.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				this.applySettings(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not listed here, including the framework's own system codes, go to Binder's
			// default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in this fixed order, and a client proxy must
		 * use the same numbers. Reordering or inserting entries changes which method existing
		 * callers reach; for example, setCodeType is FIRST_CALL_TRANSACTION + 6.
		 */
		static final int TRANSACTION_registerCallback = android.os.IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_startScan = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_stopScan = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_resetState = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_reloadSettings = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_getCodeType = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_setCodeType = android.os.IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_setBarcodeFilter = android.os.IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_registerNamedCallback = android.os.IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_applySettings = android.os.IBinder.FIRST_CALL_TRANSACTION + 9;
	}
}

/*
 * Carries eleven one-way notifications, with int, string, byte and byte-array arguments, from a
 * sender in one process to an implementing object that may live in another. Stub is the receiving
 * side: a subclass implements the methods, and onTransact unpacks each incoming parcel by
 * transaction code and calls the matching method. Proxy is the sending side: each method writes
 * the interface token and its arguments into a parcel and sends it one-way, so callers never wait
 * for or receive a reply. The two sides agree only through the TRANSACTION_ constants and the
 * order in which arguments are written and read.
 */
package com.samsung.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method returns void; implementations receive calls through Stub.onTransact, and senders
 * call them on whatever Stub.asInterface returns.
 */
public interface ISyncmlServiceDMCallback extends IInterface  {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements ISyncmlServiceDMCallback {
		/**
		 * Registers this object under the descriptor so that queryLocalInterface, called in the
		 * same process, returns the object itself instead of causing a Proxy to be built.
		 */
		public Stub() {
			this.attachInterface(this, "com.samsung.client.ISyncmlServiceDMCallback");
		}
		/**
		 * Cast an IBinder object into an ISyncmlServiceDMCallback interface,
		 * generating a proxy if needed.
		 */
		public static ISyncmlServiceDMCallback asInterface(IBinder obj)
		{
			// A null binder yields null rather than a Proxy wrapped around nothing.
			if ((obj==null)) {
				return null;
			}
			// When the binder is a Stub in this process, the implementation is returned directly
			// and calls skip parceling; otherwise a Proxy wraps the remote binder.
			IInterface iin = obj.queryLocalInterface("com.samsung.client.ISyncmlServiceDMCallback");
			if (((iin!=null)&&(iin instanceof ISyncmlServiceDMCallback))) {
				return ((ISyncmlServiceDMCallback)iin);
			}
			return new ISyncmlServiceDMCallback.Stub.Proxy(obj);
		}
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// For each known code it checks the token, reads the arguments in the exact order
			// Proxy wrote them, calls the implementation and returns true without writing a reply,
			// since Proxy sends one-way with no reply parcel.
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				// Answers the system's descriptor query with the same string the constructor
				// registered.
				reply.writeString("com.samsung.client.ISyncmlServiceDMCallback");
				return true;
			}
			case TRANSACTION_app_session_prog_cb:
			{
				// enforceInterface throws instead of reading when the parcel's leading token is
				// not this descriptor, so a call meant for another interface that uses the same
				// code is not misread.
				data.enforceInterface("com.samsung.client.ISyncmlServiceDMCallback");
				int _arg0;
				// Reads ses_status, err_code, update_status in that order; swapping these reads,
				// or the writes in Proxy, would silently mix the three values.
				_arg0 = data.readInt();
				int _arg1;
				_arg1 = data.readInt();
				int _arg2;
				_arg2 = data.readInt();
				this.app_session_prog_cb(_arg0, _arg1, _arg2);
				return true;
			}
			case TRANSACTION_fumo_dl_progress:
			{
				data.enforceInterface("com.samsung.client.ISyncmlServiceDMCallback");
				int _arg0;
				_arg0 = data.readInt();
				int _arg1;
				_arg1 = data.readInt();
				int _arg2;
				_arg2 = data.readInt();
				this.fumo_dl_progress(_arg0, _arg1, _arg2);
				return true;
			}
			case TRANSACTION_fumo_update_fw:
			{
				data.enforceInterface("com.samsung.client.ISyncmlServiceDMCallback");
				int _arg0;
				_arg0 = data.readInt();
				String _arg1;
				_arg1 = data.readString();
				this.fumo_update_fw(_arg0, _arg1);
				return true;
			}
			case TRANSACTION_set_instance_id:
			{
				data.enforceInterface("com.samsung.client.ISyncmlServiceDMCallback");
				int _arg0;
				_arg0 = data.readInt();
				this.set_instance_id(_arg0);
				return true;
			}
			case TRANSACTION_fumo_pending_response:
			{
				data.enforceInterface("com.samsung.client.ISyncmlServiceDMCallback");
				int _arg0;
				_arg0 = data.readInt();
				this.fumo_pending_response(_arg0);
				return true;
			}
			case TRANSACTION_device_reboot:
			{
				data.enforceInterface("com.samsung.client.ISyncmlServiceDMCallback");
				this.device_reboot();
				return true;
			}
			case TRANSACTION_at_omadm_commands:
			{
				data.enforceInterface("com.samsung.client.ISyncmlServiceDMCallback");
				byte[] _arg0;
				// createByteArray returns a new array, or null when the sender wrote a null array.
				_arg0 = data.createByteArray();
				this.at_omadm_commands(_arg0);
				return true;
			}
			case TRANSACTION_ipc_layer_unavailable:
			{
				data.enforceInterface("com.samsung.client.ISyncmlServiceDMCallback");
				this.ipc_layer_unavailable();
				return true;
			}
			case TRANSACTION_send_status:
			{
				data.enforceInterface("com.samsung.client.ISyncmlServiceDMCallback");
				this.send_status();
				return true;
			}
			case TRANSACTION_san_auth_err:
			{
				data.enforceInterface("com.samsung.client.ISyncmlServiceDMCallback");
				this.san_auth_err();
				return true;
			}
			case TRANSACTION_wimaxProcessRilResponse:
			{
				data.enforceInterface("com.samsung.client.ISyncmlServiceDMCallback");
				// Byte, byte array and int must be read in this order to match Proxy; len is
				// passed on as sent and is not checked against the array length.
				byte _arg0;
				_arg0 = data.readByte();
				byte[] _arg1;
				_arg1 = data.createByteArray();
				int _arg2;
				_arg2 = data.readInt();
				this.wimaxProcessRilResponse(_arg0, _arg1, _arg2);
				return true;
			}
			}
			// Codes not listed above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements ISyncmlServiceDMCallback
		{
			/**
			 * Binder of the receiving Stub; every call is sent through it, and asBinder hands it
			 * out.
			 */
			private IBinder mRemote;
			Proxy(IBinder remote)
			{
				mRemote = remote;
			}
			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}
			@Override
			public void app_session_prog_cb(int ses_status, int err_code, int update_status) throws RemoteException
			{
				// Parcels come from a shared pool; recycling in finally returns this one even when
				// a write or transact throws.
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.samsung.client.ISyncmlServiceDMCallback");
					_data.writeInt(ses_status);
					_data.writeInt(err_code);
					_data.writeInt(update_status);
					// FLAG_ONEWAY with a null reply makes transact return once the data is queued,
					// without waiting for the receiving method to run.
					mRemote.transact(Stub.TRANSACTION_app_session_prog_cb, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
			@Override
			public void fumo_dl_progress(int id, int total_size, int current_size) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.samsung.client.ISyncmlServiceDMCallback");
					_data.writeInt(id);
					_data.writeInt(total_size);
					_data.writeInt(current_size);
					mRemote.transact(Stub.TRANSACTION_fumo_dl_progress, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
			@Override
			public void fumo_update_fw(int id, String fwUrI) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.samsung.client.ISyncmlServiceDMCallback");
					_data.writeInt(id);
					_data.writeString(fwUrI);
					mRemote.transact(Stub.TRANSACTION_fumo_update_fw, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
			@Override
			public void set_instance_id(int id) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.samsung.client.ISyncmlServiceDMCallback");
					_data.writeInt(id);
					mRemote.transact(Stub.TRANSACTION_set_instance_id, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
			@Override
			public void fumo_pending_response(int id) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.samsung.client.ISyncmlServiceDMCallback");
					_data.writeInt(id);
					mRemote.transact(Stub.TRANSACTION_fumo_pending_response, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
			@Override
			public void device_reboot() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.samsung.client.ISyncmlServiceDMCallback");
					mRemote.transact(Stub.TRANSACTION_device_reboot, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
			@Override
			public void at_omadm_commands(byte[] cmdBuf) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.samsung.client.ISyncmlServiceDMCallback");
					// writeByteArray accepts null and writes a marker that the Stub reads back as
					// null.
					_data.writeByteArray(cmdBuf);
					mRemote.transact(Stub.TRANSACTION_at_omadm_commands, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
			@Override
			public void ipc_layer_unavailable() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.samsung.client.ISyncmlServiceDMCallback");
					mRemote.transact(Stub.TRANSACTION_ipc_layer_unavailable, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
			@Override
			public void send_status() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.samsung.client.ISyncmlServiceDMCallback");
					mRemote.transact(Stub.TRANSACTION_send_status, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
			@Override
			public void san_auth_err() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.samsung.client.ISyncmlServiceDMCallback");
					mRemote.transact(Stub.TRANSACTION_san_auth_err, _data, null,IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
			@Override
			public void wimaxProcessRilResponse(byte msg_id, byte[] data, int len) throws RemoteException 
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.samsung.client.ISyncmlServiceDMCallback");
					// Written as byte, then array, then int: the order in which Stub's
					// TRANSACTION_wimaxProcessRilResponse case reads them.
					_data.writeByte((byte)msg_id);
					_data.writeByteArray(data);
					_data.writeInt(len);
					mRemote.transact(Stub.TRANSACTION_wimaxProcessRilResponse, _data, null,IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
		}
		/**
		 * Codes are FIRST_CALL_TRANSACTION plus a fixed offset; fumo_update_fw, for example, is
		 * offset 2. Sender and receiver must be built with the same table, so a new method should
		 * take the next unused offset instead of shifting existing ones.
		 */
		static final int TRANSACTION_app_session_prog_cb = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_fumo_dl_progress = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_fumo_update_fw = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_set_instance_id = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_fumo_pending_response = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_device_reboot = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_at_omadm_commands = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_ipc_layer_unavailable = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_send_status = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_san_auth_err = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_wimaxProcessRilResponse = (IBinder.FIRST_CALL_TRANSACTION + 10);
	}
	/**
	 * These declarations are in a different order from the transaction table; only the
	 * TRANSACTION_ constants decide which code each method uses.
	 */
	void app_session_prog_cb(int ses_status, int err_code, int update_status) throws RemoteException;
	void fumo_dl_progress(int id, int total_size, int current_size) throws RemoteException;
	void fumo_update_fw(int id, String fwUrI ) throws RemoteException;
	void fumo_pending_response(int id) throws RemoteException;
	void device_reboot() throws RemoteException;
	void at_omadm_commands(byte[] cmdBuf) throws RemoteException;
	void ipc_layer_unavailable() throws RemoteException;
	void set_instance_id(int inst_id ) throws RemoteException;
	void send_status() throws RemoteException;
	void san_auth_err() throws RemoteException;
	void wimaxProcessRilResponse(byte msg_id, byte[] data, int len) throws RemoteException;
}

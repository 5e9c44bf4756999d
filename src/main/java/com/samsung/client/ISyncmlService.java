/*
 * Declares the in-process binder contract between the app's screens and SyncmlService: DM session
 * setup and control, firmware download steps, resource and battery queries, and raw messages to
 * the radio. A component that binds to the service passes the IBinder it receives to
 * Stub.asInterface, which returns the service object itself. Results and progress come back the
 * other way through ISyncmlServiceDMCallback objects that callers register or pass to
 * setupDMSession.
 */
package com.samsung.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of SyncmlService. The service runs in the app's own process, so callers always
 * get the local object and no Proxy is needed.
 */
public interface ISyncmlService extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements ISyncmlService {
		public Stub() {
			// Registering the descriptor lets queryLocalInterface return this object directly to
			// callers in the same process.
			this.attachInterface(this, "com.samsung.client.ISyncmlService");
		}
		/**
		 * Cast an IBinder object into an ISyncmlService interface.
		 */
		public static ISyncmlService asInterface(IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			// queryLocalInterface finds an object only when its binder was registered under this
			// descriptor in the same process, as the Stub constructor does; a binder from another
			// process has no local interface, and with no proxy the method then returns null, so
			// callers must check for null.
			IInterface iin = obj.queryLocalInterface("com.samsung.client.ISyncmlService");
			if (((iin!=null)&&(iin instanceof ISyncmlService))) {
				return ((ISyncmlService)iin);
			}
			return null;
		}
		@Override
		public IBinder asBinder()
		{
			// The stub is its own binder, so the object a service returns from onBind and the
			// interface are one object.
			return this;
		}
	}
	/**
	 * Callers always hold the local object, so each of these calls runs synchronously on the
	 * caller's thread and nothing is parceled.
	 */
	int setupDMSession(ISyncmlServiceDMCallback cb, Tsldm_ses_opt_binder opt) throws RemoteException;
	void registerDMCallback(ISyncmlServiceDMCallback cb) throws RemoteException;
	void unregisterDMCallback(ISyncmlServiceDMCallback cb) throws RemoteException;
	int startDMSession(int type, int par, Tsldm_start_parm_binder start) throws RemoteException;
	int stopDMSession(int id, int flag) throws RemoteException;
	int shutdownDMSession(int par) throws RemoteException;
	int fumoRun(int par) throws RemoteException;
	int cancelDownload(int par) throws RemoteException;
	int updateFw(int par) throws RemoteException;
	boolean areResourcesCleaned() throws RemoteException;
	boolean isBatteryLow() throws RemoteException;
	int pauseFumoDownload(int par) throws RemoteException;
	int resumeFumoDownload(int par) throws RemoteException;
	void fumoAbort() throws RemoteException;
	void sendNIAmessage(byte[] msg) throws RemoteException;
	void resetRadio() throws RemoteException;
	void fumo_pending_check() throws RemoteException;
	void setResourcesState(boolean state) throws RemoteException;
	void wimaxSendResponse(int id, String data, String len) throws RemoteException;
}

/*
 * Defines a Binder IPC contract for an engagement service. The interface lists the calls. Stub
 * runs on the service side and turns each incoming transaction into a call on its own abstract
 * methods. Proxy runs on the client side and packs each call into a parcel sent through a remote
 * binder. Both sides share the descriptor string and the transaction codes, so the order of writes
 * in each Proxy method must match the order of reads in the matching onTransact case. Every call
 * except getDeviceId is one-way, so the proxy returns without waiting and the stub writes no
 * reply.
 */
package com.microsoft.azure.engagement;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Implemented by Stub subclasses in the service and by Proxy for callers. Each method throws
 * RemoteException because a caller may be talking to another process.
 */
public interface IEngagementService extends IInterface {
    // Engagement.
    public void init(EngagementConfiguration configuration) throws RemoteException;
    public void startActivity(String activityName, Bundle referralExtras) throws RemoteException;
    public void endActivity() throws RemoteException;
    public void startJob(String jobName, Bundle referralExtras) throws RemoteException;
    public void endJob(String jobName) throws RemoteException;
    public void sendEvent(String eventName, Bundle extras) throws RemoteException;
    public void sendSessionEvent(String eventName, Bundle extras) throws RemoteException;
    public void sendJobEvent(String eventName, String jobName, Bundle extras) throws RemoteException;
    public void sendError(String errorName, Bundle extras) throws RemoteException;
    public void sendSessionError(String errorName, Bundle extras) throws RemoteException;
    public void sendJobError(String errorName, String jobName, Bundle extras) throws RemoteException;
    public String getDeviceId() throws RemoteException;
    public void sendAppInfo(Bundle extras) throws RemoteException;
    public void sendReachFeedback(String type, String id, String action, Bundle extras) throws RemoteException;
    public void registerNativePush(EngagementNativePushToken token) throws RemoteException;

    // Engagement reach.
    public void getMessage(String type) throws RemoteException;

    /**
     * Abstract receiving side: a service subclasses it, implements the interface methods, and
     * hands the instance out as its binder.
     */
    public abstract static class Stub extends Binder implements IEngagementService {
		/**
		 * Written as the interface token at the head of every request parcel and checked by
		 * enforceInterface before any argument is read; both sides must use the identical string.
		 */
		private static final String DESCRIPTOR = "com.microsoft.azure.engagement.IEngagementService";
		/**
		 * Codes start at 1, the value Binder reserves as its first user call code, and must be
		 * identical in caller and service, or a transaction is dispatched to the wrong method and
		 * its arguments are read with the wrong layout.
		 */
		static final int TRANSACTION_init = 0x00000001;
		static final int TRANSACTION_startActivity = 0x00000002;
		static final int TRANSACTION_endActivity = 0x00000003;
		static final int TRANSACTION_startJob = 0x00000004;
		static final int TRANSACTION_endJob = 0x00000005;
		static final int TRANSACTION_sendEvent = 0x00000006;
		static final int TRANSACTION_sendSessionEvent = 0x00000007;
		static final int TRANSACTION_sendJobEvent = 0x00000008;
		static final int TRANSACTION_sendError = 0x00000009;
		static final int TRANSACTION_sendSessionError = 0x0000000a;
		static final int TRANSACTION_sendJobError = 0x0000000b;
		static final int TRANSACTION_getDeviceId = 0x0000000c;
		static final int TRANSACTION_sendAppInfo = 0x0000000d;
		static final int TRANSACTION_sendReachFeedback = 0x0000000e;
		static final int TRANSACTION_registerNativePush = 0x0000000f;
		static final int TRANSACTION_getMessage = 0x00000010;

		public Stub() {
			// Registering this object under the descriptor lets queryLocalInterface return it
			// directly when the caller is in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the local object when the binder lives in this process, so calls skip
		 * parcelling; otherwise wraps it in a Proxy. A null binder gives null.
		 */
		public static IEngagementService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface i = binder.queryLocalInterface(DESCRIPTOR);
			if (i != null && i instanceof IEngagementService) {
				return (IEngagementService) i;
			}
			// A fresh Proxy is built on each call; it holds only the binder reference, so distinct
			// wrappers of one binder behave the same.
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			// The stub is itself the binder, so asBinder returns this rather than a separate
			// object.
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// Each case checks the token, reads arguments in the exact order the proxy wrote them,
			// calls the implementation and returns true to mark the code as handled.
			switch (code) {
			// Answers the platform's descriptor query with the interface name; no token check
			// applies because the query carries none.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_init: {
				// enforceInterface rejects a parcel whose leading token differs from DESCRIPTOR
				// with a SecurityException, before any argument is decoded.
				data.enforceInterface(DESCRIPTOR);
				EngagementConfiguration configuration;
				// A nullable parcelable is preceded by an int flag: nonzero means the object
				// follows, 0 means null with nothing after it.
				if (data.readInt() != 0) {
					configuration = EngagementConfiguration.CREATOR.createFromParcel(data);
				} else {
					configuration = null;
				}
				// No reply is written because the proxy sends this call one-way with a null reply
				// parcel.
				init(configuration);
				return true;
			}
			// Traced example: startActivity("Main", null) arrives as token, "Main", 0; the string
			// is read, the 0 flag yields a null bundle, and startActivity("Main", null) runs.
			case TRANSACTION_startActivity: {
				data.enforceInterface(DESCRIPTOR);
				String activityName = data.readString();
				Bundle referralExtras;
				if (data.readInt() != 0) {
					referralExtras = Bundle.CREATOR.createFromParcel(data);
				} else {
					referralExtras = null;
				}
				startActivity(activityName, referralExtras);
				return true;
			}
			case TRANSACTION_endActivity: {
				data.enforceInterface(DESCRIPTOR);
				endActivity();
				return true;
			}
			case TRANSACTION_startJob: {
				data.enforceInterface(DESCRIPTOR);
				String jobName = data.readString();
				Bundle referralExtras;
				if (data.readInt() != 0) {
					referralExtras = Bundle.CREATOR.createFromParcel(data);
				} else {
					referralExtras = null;
				}
				startJob(jobName, referralExtras);
				return true;
			}
			case TRANSACTION_endJob: {
				data.enforceInterface(DESCRIPTOR);
				String jobName = data.readString();
				endJob(jobName);
				return true;
			}
			case TRANSACTION_sendEvent: {
				data.enforceInterface(DESCRIPTOR);
				String eventName = data.readString();
				Bundle extras;
				if (data.readInt() != 0) {
					extras = Bundle.CREATOR.createFromParcel(data);
				} else {
					extras = null;
				}
				sendEvent(eventName, extras);
				return true;
			}
			case TRANSACTION_sendSessionEvent: {
				data.enforceInterface(DESCRIPTOR);
				String eventName = data.readString();
				Bundle extras;
				if (data.readInt() != 0) {
					extras = Bundle.CREATOR.createFromParcel(data);
				} else {
					extras = null;
				}
				sendSessionEvent(eventName, extras);
				return true;
			}
			case TRANSACTION_sendJobEvent: {
				data.enforceInterface(DESCRIPTOR);
				String eventName = data.readString();
				// The event name comes before the job name, matching the proxy's write order;
				// swapping these reads would swap the two values silently.
				String jobName = data.readString();
				Bundle extras;
				if (data.readInt() != 0) {
					extras = Bundle.CREATOR.createFromParcel(data);
				} else {
					extras = null;
				}
				sendJobEvent(eventName, jobName, extras);
				return true;
			}
			case TRANSACTION_sendError: {
				data.enforceInterface(DESCRIPTOR);
				String errorName = data.readString();
				Bundle extras;
				if (data.readInt() != 0) {
					extras = Bundle.CREATOR.createFromParcel(data);
				} else {
					extras = null;
				}
				sendError(errorName, extras);
				return true;
			}
			case TRANSACTION_sendSessionError: {
				data.enforceInterface(DESCRIPTOR);
				String errorName = data.readString();
				Bundle extras;
				if (data.readInt() != 0) {
					extras = Bundle.CREATOR.createFromParcel(data);
				} else {
					extras = null;
				}
				sendSessionError(errorName, extras);
				return true;
			}
			case TRANSACTION_sendJobError: {
				data.enforceInterface(DESCRIPTOR);
				String errorName = data.readString();
				String jobName = data.readString();
				Bundle extras;
				if (data.readInt() != 0) {
					extras = Bundle.CREATOR.createFromParcel(data);
				} else {
					extras = null;
				}
				sendJobError(errorName, jobName, extras);
				return true;
			}
			// This is the only case that answers the caller, so it is the only one that writes to
			// reply.
			case TRANSACTION_getDeviceId: {
				data.enforceInterface(DESCRIPTOR);
				String deviceId = getDeviceId();
				// The no-exception marker must come before the value, because the proxy's
				// readException consumes it before readString.
				reply.writeNoException();
				reply.writeString(deviceId);
				return true;
			}
			case TRANSACTION_sendAppInfo: {
				data.enforceInterface(DESCRIPTOR);
				Bundle extras;
				if (data.readInt() != 0) {
					extras = Bundle.CREATOR.createFromParcel(data);
				} else {
					extras = null;
				}
				sendAppInfo(extras);
				return true;
			}
			case TRANSACTION_sendReachFeedback: {
				data.enforceInterface(DESCRIPTOR);
				// Three strings are read in a fixed order (type, id, action), then the flagged
				// bundle.
				String type = data.readString();
				String id = data.readString();
				String action = data.readString();
				Bundle extras;
				if (data.readInt() != 0) {
					extras = Bundle.CREATOR.createFromParcel(data);
				} else {
					extras = null;
				}
				sendReachFeedback(type, id, action, extras);
				return true;
			}
			case TRANSACTION_registerNativePush: {
				data.enforceInterface(DESCRIPTOR);
				EngagementNativePushToken token;
				if (data.readInt() != 0) {
					token = EngagementNativePushToken.CREATOR.createFromParcel(data);
				} else {
					token = null;
				}
				registerNativePush(token);
				return true;
			}
			case TRANSACTION_getMessage: {
				data.enforceInterface(DESCRIPTOR);
				String type = data.readString();
				getMessage(type);
				return true;
			}
			default:
				break;
			}
			// Unknown codes go to Binder's default handling, which serves the platform's built-in
			// codes and reports any other code as unhandled.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side encoder used when the service is in another process. It keeps no state
		 * beyond the remote binder.
		 */
		private static class Proxy implements IEngagementService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Returns the same descriptor the stub checks. No method in this interface requires
			 * it.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void init(EngagementConfiguration configuration) throws RemoteException {
				// Each call takes a pooled parcel and returns it in finally, so the parcel goes
				// back even when transact throws.
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Writes the same flag layout the stub expects: 1 then the object, or a lone 0
					// for null.
					if (configuration != null) {
						data.writeInt(1);
						configuration.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// FLAG_ONEWAY makes transact return once the request is queued, so failures in
					// the service are not reported to this caller.
					mRemote.transact(Stub.TRANSACTION_init, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void startActivity(String activityName, Bundle referralExtras) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The name is written before the bundle flag; the stub reads them in that
					// order.
					data.writeString(activityName);
					if (referralExtras != null) {
						data.writeInt(1);
						referralExtras.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_startActivity, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void endActivity() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_endActivity, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void startJob(String jobName, Bundle referralExtras) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(jobName);
					if (referralExtras != null) {
						data.writeInt(1);
						referralExtras.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_startJob, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void endJob(String jobName) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(jobName);
					mRemote.transact(Stub.TRANSACTION_endJob, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void sendEvent(String eventName, Bundle extras) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(eventName);
					if (extras != null) {
						data.writeInt(1);
						extras.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_sendEvent, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void sendSessionEvent(String eventName, Bundle extras) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(eventName);
					if (extras != null) {
						data.writeInt(1);
						extras.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_sendSessionEvent, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void sendJobEvent(String eventName, String jobName, Bundle extras) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(eventName);
					// Order must stay eventName then jobName to match the two reads in the stub's
					// sendJobEvent case.
					data.writeString(jobName);
					if (extras != null) {
						data.writeInt(1);
						extras.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_sendJobEvent, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void sendError(String errorName, Bundle extras) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(errorName);
					if (extras != null) {
						data.writeInt(1);
						extras.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_sendError, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void sendSessionError(String errorName, Bundle extras) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(errorName);
					if (extras != null) {
						data.writeInt(1);
						extras.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_sendSessionError, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void sendJobError(String errorName, String jobName, Bundle extras) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(errorName);
					// Same two-string layout as sendJobEvent, under its own transaction code.
					data.writeString(jobName);
					if (extras != null) {
						data.writeInt(1);
						extras.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_sendJobError, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public String getDeviceId() throws RemoteException {
				Parcel data = Parcel.obtain();
				// Needs a reply parcel because this call waits for the result.
				Parcel reply = Parcel.obtain();
				String deviceId;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes this a blocking call: the thread waits until the service has
					// written the reply.
					mRemote.transact(Stub.TRANSACTION_getDeviceId, data, reply, 0);
					// Rethrows, in this process, an exception the service reported in the reply;
					// on success it consumes the no-exception marker so the next read gets the id.
					reply.readException();
					deviceId = reply.readString();
				} finally {
					// Both pooled parcels are recycled even if transact or readException throws;
					// deviceId is returned only after the reads succeed.
					reply.recycle();
					data.recycle();
				}
				return deviceId;
			}

			@Override
			public void sendAppInfo(Bundle extras) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// No string precedes the flag here; the parcel holds only the token, the flag
					// and, if present, the bundle.
					if (extras != null) {
						data.writeInt(1);
						extras.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_sendAppInfo, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void sendReachFeedback(String type, String id, String action, Bundle extras) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Strings go out as type, id, action, matching the stub's reads one by one.
					data.writeString(type);
					data.writeString(id);
					data.writeString(action);
					if (extras != null) {
						data.writeInt(1);
						extras.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_sendReachFeedback, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void registerNativePush(EngagementNativePushToken token) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The token object uses the same 1-or-0 prefix, and the stub rebuilds it
					// through its CREATOR.
					if (token != null) {
						data.writeInt(1);
						token.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_registerNativePush, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

            @Override
            public void getMessage(String type) throws RemoteException {
				// The call is one-way and returns nothing; the parcel carries only the token and
				// the type string.
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(type);
					mRemote.transact(Stub.TRANSACTION_getMessage, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}
}

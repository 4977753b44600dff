// Stand-in for com.skt.arm.aidl.IArmService (SKT store DRM service interface, not served by any registry).
// No such store service exists in this build, so every check refuses.
package com.skt.arm.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The store's DRM service: executeArm answers 1 for a licensed app id, a failure code otherwise. */
public interface IArmService extends IInterface {

	int executeArm(String aid) throws RemoteException;

	public static abstract class Stub {
		/** Code for "this app is not licensed by the store"; any code but 1 is a refusal. */
		private static final int NOT_LICENSED = -1;

		public static IArmService asInterface(final IBinder binder) {
			if (binder == null) {
				return null;
			}
			return new IArmService() {
				@Override
				public int executeArm(String aid) {
					return NOT_LICENSED;
				}

				@Override
				public IBinder asBinder() {
					return binder;
				}
			};
		}
	}
}

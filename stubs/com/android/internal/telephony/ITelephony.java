// Stand-in for the KitKat methods of the platform's ITelephony, for compiling the SDK 19 branches
// only: the build drops this class, so the SDK's own ITelephony is what runs.
package com.android.internal.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephony extends IInterface {
	boolean isRinging() throws RemoteException;

	boolean isOffhook() throws RemoteException;

	void answerRingingCall() throws RemoteException;

	boolean endCall() throws RemoteException;

	void silenceRinger() throws RemoteException;

	abstract class Stub {
		public static ITelephony asInterface(IBinder binder) {
			return binder == null ? null : (ITelephony) binder.queryLocalInterface("com.android.internal.telephony.ITelephony");
		}
	}
}

// Stand-in for the Ciontek hardware service's PIN-entry callback (AIDL, not published).
package com.ciontek.hardware.aidl.pinpad;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInputPinCallback extends IInterface {
    void onInputResult(int result, byte[] pinBlock) throws RemoteException;

    void onKeyPress(byte keyCode) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IInputPinCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

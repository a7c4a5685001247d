/*
 * Defines the Binder contract between this app and the display's platform service: the service's
 * method list, a Proxy that turns each call into a parcel for a remote binder, and a Stub base
 * class that decodes those parcels and runs a service-side implementation. Callers such as Device,
 * Power and Application call methods on the IPlatformService that ServiceImpl.getBinder returns.
 * Each Proxy method writes the interface token, its arguments in declared order and a numbered
 * transaction code. Stub.onTransact reads the same values in the same order, calls the matching
 * method, and writes a no-exception header followed by any result. Both sides share DESCRIPTOR,
 * the TRANSACTION_ numbering and the _Parcel null-marker encoding, so changing any of these on one
 * side alone breaks every call that crosses.
 */
package com.obvetia.display.system;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Interface of the display's platform service, registered on the device as "obvetia.platform".
 * Every call except getServiceVersion takes the caller's Version.get() first.
 */
public interface IPlatformService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IPlatformService {
        /**
         * Client half of the contract, used when the binder belongs to another process. Each
         * method follows the same steps: obtain two pooled parcels, write the token and then the
         * arguments, transact synchronously, let readException rethrow a service-side failure,
         * read the result, and recycle both parcels. A parcel has no field names, so the write
         * order here must match the read order in the matching onTransact case exactly.
         */
        private static class Proxy implements IPlatformService {
            /**
             * The remote binder that every transact call goes to. It is set once in the
             * constructor and never replaced, so a dead service is reported by transact throwing
             * rather than by this field changing.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returns the wrapped remote binder rather than the proxy, so whoever receives this
             * interface can pass the underlying binder on or compare it with others.
             */
            @Override public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Lets a caller find out which contract this proxy speaks without a round trip; it is
             * the same string that each call writes as its interface token.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * The only call that sends the token and nothing else. On success the reply holds the
             * no-exception header followed by a single int, which readException and readInt
             * consume in that order.
             */
            @Override public int getServiceVersion() throws RemoteException {
                // Parcels come from a shared pool, so each one obtained here must be returned with
                // recycle, which the finally block does.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The Stub checks this token with enforceInterface before it reads any
                    // argument, so a parcel aimed at a different interface is rejected instead of
                    // being read as the wrong arguments.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call: the calling thread blocks until the
                    // service has run the method and replied. This is why Device runs the bug
                    // report and dumpsys requests on an executor rather than on the caller's
                    // thread.
                    mRemote.transact(Stub.TRANSACTION_getServiceVersion, _data, _reply, 0);
                    // Reads the header the Stub wrote. If the service method threw an exception
                    // type that the platform can send over a parcel, it is rethrown here, so the
                    // return value is read only after the service has succeeded.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws, so a failing service never leaks pooled parcels.
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * All three arguments are plain ints in the order version, displayId, rotation. The
             * Stub reads them back as _arg0, _arg1 and _arg2 by position, so swapping two writes
             * would change their meaning with no error on either side.
             */
            @Override public void changeOrientation(int version, int displayId, int rotation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeInt(displayId);
                    _data.writeInt(rotation);
                    mRemote.transact(Stub.TRANSACTION_changeOrientation, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The attribute goes through _Parcel.writeTypedObject, so a null attribute is sent as
             * a single 0 marker and the service method receives null rather than failing here.
             */
            @Override public int getDisplayAttributeMaximum(int version, DisplayAttribute attribute) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _Parcel.writeTypedObject(_data, attribute, 0);
                    mRemote.transact(Stub.TRANSACTION_getDisplayAttributeMaximum, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Encoded the same way as the maximum query; only the transaction code tells the
             * service which of the two values to return.
             */
            @Override public int getDisplayAttributeMinimum(int version, DisplayAttribute attribute) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _Parcel.writeTypedObject(_data, attribute, 0);
                    mRemote.transact(Stub.TRANSACTION_getDisplayAttributeMinimum, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Reads the current value for the attribute; the request layout is version followed by
             * the marked attribute, the same as the minimum and maximum calls.
             */
            @Override public int getDisplayAttributeValue(int version, DisplayAttribute attribute) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _Parcel.writeTypedObject(_data, attribute, 0);
                    mRemote.transact(Stub.TRANSACTION_getDisplayAttributeValue, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The value is written after the attribute's own writeToParcel bytes, and the Stub
             * reads it only after it has rebuilt the attribute through DisplayAttribute.CREATOR. A
             * change to either layout would shift where the value is read.
             */
            @Override public void setDisplayAttributeValue(int version, DisplayAttribute attribute, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _Parcel.writeTypedObject(_data, attribute, 0);
                    _data.writeInt(value);
                    mRemote.transact(Stub.TRANSACTION_setDisplayAttributeValue, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * writeIntArray writes the length and then each element, so a two-id array {0, 1}
             * takes three ints. A null array is written as length -1 and reaches the service as
             * null through createIntArray, while an empty array arrives as an empty array.
             */
            @Override public int getDisplaysAttributeMaximum(int version, DisplayAttribute attribute, int[] displayIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _Parcel.writeTypedObject(_data, attribute, 0);
                    _data.writeIntArray(displayIds);
                    mRemote.transact(Stub.TRANSACTION_getDisplaysAttributeMaximum, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Same layout as the plural maximum call: version, marked attribute, then the
             * length-prefixed id array.
             */
            @Override public int getDisplaysAttributeMinimum(int version, DisplayAttribute attribute, int[] displayIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _Parcel.writeTypedObject(_data, attribute, 0);
                    _data.writeIntArray(displayIds);
                    mRemote.transact(Stub.TRANSACTION_getDisplaysAttributeMinimum, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Returns a single int for the whole id array; how the service combines the displays
             * is decided on its side.
             */
            @Override public int getDisplaysAttributeValue(int version, DisplayAttribute attribute, int[] displayIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _Parcel.writeTypedObject(_data, attribute, 0);
                    _data.writeIntArray(displayIds);
                    mRemote.transact(Stub.TRANSACTION_getDisplaysAttributeValue, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The value comes last, after the variable-length id array, so the Stub can locate it
             * only after reading the array's length prefix.
             */
            @Override public void setDisplaysAttributeValue(int version, DisplayAttribute attribute, int[] displayIds, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _Parcel.writeTypedObject(_data, attribute, 0);
                    _data.writeIntArray(displayIds);
                    _data.writeInt(value);
                    mRemote.transact(Stub.TRANSACTION_setDisplaysAttributeValue, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The reply carries a presence marker before the object; readTypedObject returns null
             * when the service returned null, so callers must handle a null status.
             */
            @Override public BacklightSensorStatus getBacklightSensorStatus(int version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    mRemote.transact(Stub.TRANSACTION_getBacklightSensorStatus, _data, _reply, 0);
                    _reply.readException();
                    return _Parcel.readTypedObject(_reply, BacklightSensorStatus.CREATOR);
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * createIntArray reads the length prefix the Stub wrote with writeIntArray and returns
             * null when the service returned a null array.
             */
            @Override public int[] getDisplayIds(int version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    mRemote.transact(Stub.TRANSACTION_getDisplayIds, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createIntArray();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The status object is rebuilt through DisplayStatus.CREATOR only when the reply
             * marker is non-zero, so a null from the service reaches the caller as null.
             */
            @Override public DisplayStatus getDisplayStatus(int version, int displayId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeInt(displayId);
                    mRemote.transact(Stub.TRANSACTION_getDisplayStatus, _data, _reply, 0);
                    _reply.readException();
                    return _Parcel.readTypedObject(_reply, DisplayStatus.CREATOR);
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The uptime travels as a 64-bit long, written on the service side with writeLong and
             * read here with readLong; reading it as an int would misalign the parcel.
             */
            @Override public long getPanelCumulativeUptime(int version, int displayId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeInt(displayId);
                    mRemote.transact(Stub.TRANSACTION_getPanelCumulativeUptime, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Booleans cross as ints: the Stub writes 1 or 0 and this side treats any non-zero
             * value as true.
             */
            @Override public boolean isPanelCumulativeUptimeTrackingSupported(int version, int displayId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeInt(displayId);
                    mRemote.transact(Stub.TRANSACTION_isPanelCumulativeUptimeTrackingSupported, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * createTypedArrayList builds a new list from the length-prefixed entries the Stub
             * wrote with writeTypedList, rebuilding each element through DisplayAttribute.CREATOR;
             * a list the service returned as null arrives as null.
             */
            @Override public List<DisplayAttribute> getSupportedDisplayAttribute(int version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    mRemote.transact(Stub.TRANSACTION_getSupportedDisplayAttribute, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(DisplayAttribute.CREATOR);
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Sends a marked attribute and gets back a marked DisplayId, so either side may be
             * null without breaking the layout.
             */
            @Override public DisplayId getSupportedDisplayId(int version, DisplayAttribute attribute) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _Parcel.writeTypedObject(_data, attribute, 0);
                    mRemote.transact(Stub.TRANSACTION_getSupportedDisplayId, _data, _reply, 0);
                    _reply.readException();
                    return _Parcel.readTypedObject(_reply, DisplayId.CREATOR);
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Returns the orientation list as a length-prefixed int array, null when the service
             * returned null.
             */
            @Override public int[] getSupportedDisplayOrientation(int version, int displayId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeInt(displayId);
                    mRemote.transact(Stub.TRANSACTION_getSupportedDisplayOrientation, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createIntArray();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Two ints go out, version then displayId, and a single int comes back.
             */
            @Override public int getDisplayDensity(int version, int displayId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeInt(displayId);
                    mRemote.transact(Stub.TRANSACTION_getDisplayDensity, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The dpi is written last, after the display id; the Stub reads it as _arg2.
             */
            @Override public void setDisplayDensity(int version, int displayId, int dpi) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeInt(displayId);
                    _data.writeInt(dpi);
                    mRemote.transact(Stub.TRANSACTION_setDisplayDensity, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The reply is a length-prefixed int array whose element order is set by the service.
             */
            @Override public int[] getDisplaySize(int version, int displayId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeInt(displayId);
                    mRemote.transact(Stub.TRANSACTION_getDisplaySize, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createIntArray();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Four ints in the order version, displayId, widthPx, heightPx; since the Stub reads
             * them by position, swapping the width and height writes would swap the dimensions
             * silently.
             */
            @Override public void setDisplaySize(int version, int displayId, int widthPx, int heightPx) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeInt(displayId);
                    _data.writeInt(widthPx);
                    _data.writeInt(heightPx);
                    mRemote.transact(Stub.TRANSACTION_setDisplaySize, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * writeString accepts null, so a null key crosses as null; readString can likewise
             * return null when the service has no value to give.
             */
            @Override public String getSystemSetting(int version, String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(key);
                    mRemote.transact(Stub.TRANSACTION_getSystemSetting, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The key is written before the value, and the Stub reads them back in that order as
             * _arg1 and _arg2.
             */
            @Override public void putSystemSetting(int version, String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(key);
                    _data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_putSystemSetting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The language tag is sent as a plain string after the version; this side does not
             * check its form.
             */
            @Override public void setLocale(int version, String languageTag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(languageTag);
                    mRemote.transact(Stub.TRANSACTION_setLocale, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The boolean flag is sent as 1 or 0, and the Stub turns any non-zero int back into
             * true.
             */
            @Override public void enablePackage(int version, String packageName, String className, boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(packageName);
                    _data.writeString(className);
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_enablePackage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * writeStringArray sends a length prefix and then each string; a null array is sent so
             * that the Stub's createStringArray yields null.
             */
            @Override public void requestPermission(int version, String packageName, String[] permissions) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(packageName);
                    _data.writeStringArray(permissions);
                    mRemote.transact(Stub.TRANSACTION_requestPermission, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Sends the package name only; the result reaches the caller solely through
             * readException.
             */
            @Override public void requestGrantSystemAccess(int version, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_requestGrantSystemAccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Same layout as the grant request; only the transaction code differs.
             */
            @Override public void revokeGrantSystemAccess(int version, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_revokeGrantSystemAccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The service's answer comes back as an int, where non-zero means true.
             */
            @Override public boolean checkGrantSystemAccess(int version, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_checkGrantSystemAccess, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * writeStrongInterface sends the listener's binder rather than a copy of the object,
             * and null is allowed. The service rebuilds it with InstallListener.Stub.asInterface
             * and can call back into this process through it. This transact waits only for the
             * service's installPackage method to return.
             */
            @Override public void installPackage(int version, String uri, InstallListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(uri);
                    _data.writeStrongInterface(listener);
                    mRemote.transact(Stub.TRANSACTION_installPackage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Both objects use the presence marker, so either the type or the extras Bundle may be
             * null. The Stub rebuilds them in the same order, ScheduleType first and Bundle
             * second, and the long result is read only after the exception header.
             */
            @Override public long addSchedule(int version, ScheduleType type, Bundle extras) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _Parcel.writeTypedObject(_data, type, 0);
                    _Parcel.writeTypedObject(_data, extras, 0);
                    mRemote.transact(Stub.TRANSACTION_addSchedule, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Each schedule is rebuilt through ScheduleElement.CREATOR from the length-prefixed
             * list in the reply.
             */
            @Override public List<ScheduleElement> getSchedules(int version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    mRemote.transact(Stub.TRANSACTION_getSchedules, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(ScheduleElement.CREATOR);
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The schedule id is sent as a long, matching the long that addSchedule returns, and
             * the reply is an int where non-zero means true.
             */
            @Override public boolean removeSchedule(int version, long scheduleId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeLong(scheduleId);
                    mRemote.transact(Stub.TRANSACTION_removeSchedule, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Sends the marked schedule type and reads back an int, where non-zero means true.
             */
            @Override public boolean isScheduleSupported(int version, ScheduleType type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _Parcel.writeTypedObject(_data, type, 0);
                    mRemote.transact(Stub.TRANSACTION_isScheduleSupported, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The returned ParcelFileDescriptor holds a file descriptor received through the
             * binder and stays open until it is closed, so whoever receives it is responsible for
             * closing it.
             */
            @Override public ParcelFileDescriptor takeScreenShot(int version, int displayId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeInt(displayId);
                    mRemote.transact(Stub.TRANSACTION_takeScreenShot, _data, _reply, 0);
                    _reply.readException();
                    return _Parcel.readTypedObject(_reply, ParcelFileDescriptor.CREATOR);
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Format and quality are plain ints written after the display id; this side passes
             * them through without checking them.
             */
            @Override public ParcelFileDescriptor takeScreenShotWithCompressFormat(int version, int displayId, int format, int quality) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeInt(displayId);
                    _data.writeInt(format);
                    _data.writeInt(quality);
                    mRemote.transact(Stub.TRANSACTION_takeScreenShotWithCompressFormat, _data, _reply, 0);
                    _reply.readException();
                    return _Parcel.readTypedObject(_reply, ParcelFileDescriptor.CREATOR);
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The factory-mode status arrives behind a presence marker and is rebuilt through
             * FactoryModeStatus.CREATOR, or returned as null when the marker is 0.
             */
            @Override public FactoryModeStatus getFactoryModeStatus(int version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    mRemote.transact(Stub.TRANSACTION_getFactoryModeStatus, _data, _reply, 0);
                    _reply.readException();
                    return _Parcel.readTypedObject(_reply, FactoryModeStatus.CREATOR);
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Each feature is rebuilt through Feature.CREATOR from the length-prefixed list the
             * Stub wrote with writeTypedList.
             */
            @Override public List<Feature> getSupportedFeatureList(int version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    mRemote.transact(Stub.TRANSACTION_getSupportedFeatureList, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(Feature.CREATOR);
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The feature object is marked and written before the transact; its status comes back
             * as one int.
             */
            @Override public int getFeatureStatus(int version, Feature feature) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _Parcel.writeTypedObject(_data, feature, 0);
                    mRemote.transact(Stub.TRANSACTION_getFeatureStatus, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * The status value follows the feature's own bytes, so the Stub can read it only after
             * Feature.CREATOR has consumed those bytes.
             */
            @Override public void setFeatureStatus(int version, Feature feature, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _Parcel.writeTypedObject(_data, feature, 0);
                    _data.writeInt(value);
                    mRemote.transact(Stub.TRANSACTION_setFeatureStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Device.getSerialNumber calls this and rethrows any failure as a RuntimeException;
             * the string read here can be null when the service returned null.
             */
            @Override public String getSerialNumber(int version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    mRemote.transact(Stub.TRANSACTION_getSerialNumber, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Only the path string crosses the binder, so the service must open the file at that
             * path itself. For that reason Device.capture creates the file and widens its
             * permissions before it sends the path.
             */
            @Override public void requestBugReport(int version, String outputPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(outputPath);
                    mRemote.transact(Stub.TRANSACTION_requestBugReport, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Same layout as requestBugReport: version and then the output path; Device.capture
             * picks between the two by its dumpsys flag.
             */
            @Override public void requestDumpsys(int version, String outputPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(outputPath);
                    mRemote.transact(Stub.TRANSACTION_requestDumpsys, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Called by Power.reboot. Because the call is two-way, it returns only once the
             * service has replied or the transact has failed.
             */
            @Override public void reboot(int version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    mRemote.transact(Stub.TRANSACTION_reboot, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
            /**
             * Application.clearData first requires service version 0.18 through
             * ServiceImpl.throwIfUnsupported and only then sends the package name here.
             */
            @Override public void clearApplicationData(int version, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_clearApplicationData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle(); _data.recycle();
                }
            }
        }
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface return it directly when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.obvetia.display.system.IPlatformService interface,
         * generating a proxy if needed.
         */
        public static IPlatformService asInterface(IBinder obj) {
            // A null binder yields a null interface rather than a Proxy, so callers must check the
            // result.
            if ((obj==null)) {
                return null;
            }
            // Returns the object registered by the Stub constructor when the binder lives in this
            // process, and null when it belongs to another process.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In-process, the call goes straight to the implementation, so its arguments are
            // passed as objects and never written to a parcel.
            if (((iin!=null)&&(iin instanceof IPlatformService))) {
                return ((IPlatformService)iin);
            }
            // A binder from another process gets a new Proxy on each call; this method does not
            // cache proxies.
            return new Proxy(obj);
        }

        /**
         * The Stub is itself the binder, so it returns this rather than a wrapped object.
         */
        @Override public IBinder asBinder() {
            return this;
        }

        /**
         * Service-side dispatcher, called with the parcel a Proxy sent. Each case reads the
         * version and then the remaining arguments in the Proxy's write order, calls the method,
         * writes the no-exception header, and then writes any result. Returning true marks the
         * code as handled.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only codes in the user call range require the token, so the platform's own codes
            // such as INTERFACE_TRANSACTION are answered without it. For any numbered method, a
            // parcel whose token differs from DESCRIPTOR is rejected before an argument is read.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code)
            {
                // Answers a descriptor query with DESCRIPTOR itself; this code lies outside the
                // range checked above, so no token is read.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                // The no-exception header is written before the result because the Proxy reads it
                // first with readException and only then reads the int.
                case TRANSACTION_getServiceVersion: {
                    int _result = this.getServiceVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // The version read here is handed to the implementation unchanged; this dispatcher
                // does not check it.
                case TRANSACTION_changeOrientation: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    this.changeOrientation(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // readTypedObject checks the presence marker first, so an attribute the Proxy sent
                // as null reaches the implementation as null.
                case TRANSACTION_getDisplayAttributeMaximum: {
                    int _arg0 = data.readInt();
                    DisplayAttribute _arg1 = _Parcel.readTypedObject(data, DisplayAttribute.CREATOR);
                    int _result = this.getDisplayAttributeMaximum(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getDisplayAttributeMinimum: {
                    int _arg0 = data.readInt();
                    DisplayAttribute _arg1 = _Parcel.readTypedObject(data, DisplayAttribute.CREATOR);
                    int _result = this.getDisplayAttributeMinimum(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getDisplayAttributeValue: {
                    int _arg0 = data.readInt();
                    DisplayAttribute _arg1 = _Parcel.readTypedObject(data, DisplayAttribute.CREATOR);
                    int _result = this.getDisplayAttributeValue(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setDisplayAttributeValue: {
                    int _arg0 = data.readInt();
                    DisplayAttribute _arg1 = _Parcel.readTypedObject(data, DisplayAttribute.CREATOR);
                    int _arg2 = data.readInt();
                    this.setDisplayAttributeValue(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // createIntArray reads the length prefix and returns null for the -1 that the
                // Proxy writes for a null array.
                case TRANSACTION_getDisplaysAttributeMaximum: {
                    int _arg0 = data.readInt();
                    DisplayAttribute _arg1 = _Parcel.readTypedObject(data, DisplayAttribute.CREATOR);
                    int[] _arg2 = data.createIntArray();
                    int _result = this.getDisplaysAttributeMaximum(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getDisplaysAttributeMinimum: {
                    int _arg0 = data.readInt();
                    DisplayAttribute _arg1 = _Parcel.readTypedObject(data, DisplayAttribute.CREATOR);
                    int[] _arg2 = data.createIntArray();
                    int _result = this.getDisplaysAttributeMinimum(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getDisplaysAttributeValue: {
                    int _arg0 = data.readInt();
                    DisplayAttribute _arg1 = _Parcel.readTypedObject(data, DisplayAttribute.CREATOR);
                    int[] _arg2 = data.createIntArray();
                    int _result = this.getDisplaysAttributeValue(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setDisplaysAttributeValue: {
                    int _arg0 = data.readInt();
                    DisplayAttribute _arg1 = _Parcel.readTypedObject(data, DisplayAttribute.CREATOR);
                    int[] _arg2 = data.createIntArray();
                    int _arg3 = data.readInt();
                    this.setDisplaysAttributeValue(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is a return
                // value, so a type that holds resources may release them once it has been written.
                case TRANSACTION_getBacklightSensorStatus: {
                    int _arg0 = data.readInt();
                    BacklightSensorStatus _result = this.getBacklightSensorStatus(_arg0);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getDisplayIds: {
                    int _arg0 = data.readInt();
                    int[] _result = this.getDisplayIds(_arg0);
                    reply.writeNoException();
                    reply.writeIntArray(_result);
                    return true;
                }
                case TRANSACTION_getDisplayStatus: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    DisplayStatus _result = this.getDisplayStatus(_arg0, _arg1);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getPanelCumulativeUptime: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    long _result = this.getPanelCumulativeUptime(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_isPanelCumulativeUptimeTrackingSupported: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    boolean _result = this.isPanelCumulativeUptimeTrackingSupported(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // writeTypedList writes the list's length and then each element, or -1 for a null
                // list, matching createTypedArrayList on the Proxy side.
                case TRANSACTION_getSupportedDisplayAttribute: {
                    int _arg0 = data.readInt();
                    List<DisplayAttribute> _result = this.getSupportedDisplayAttribute(_arg0);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getSupportedDisplayId: {
                    int _arg0 = data.readInt();
                    DisplayAttribute _arg1 = _Parcel.readTypedObject(data, DisplayAttribute.CREATOR);
                    DisplayId _result = this.getSupportedDisplayId(_arg0, _arg1);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getSupportedDisplayOrientation: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int[] _result = this.getSupportedDisplayOrientation(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeIntArray(_result);
                    return true;
                }
                case TRANSACTION_getDisplayDensity: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _result = this.getDisplayDensity(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setDisplayDensity: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    this.setDisplayDensity(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDisplaySize: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int[] _result = this.getDisplaySize(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeIntArray(_result);
                    return true;
                }
                case TRANSACTION_setDisplaySize: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    this.setDisplaySize(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSystemSetting: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _result = this.getSystemSetting(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_putSystemSetting: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.putSystemSetting(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLocale: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.setLocale(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enablePackage: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // The Proxy sends 1 or 0, and any non-zero int is taken as true.
                    boolean _arg3 = data.readInt() != 0;
                    this.enablePackage(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestPermission: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // createStringArray mirrors the Proxy's writeStringArray, including a null
                    // array.
                    String[] _arg2 = data.createStringArray();
                    this.requestPermission(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestGrantSystemAccess: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.requestGrantSystemAccess(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_revokeGrantSystemAccess: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.revokeGrantSystemAccess(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkGrantSystemAccess: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _result = this.checkGrantSystemAccess(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_installPackage: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // Wraps the caller's listener binder; in another process this yields a proxy,
                    // so callbacks through it are themselves binder calls back to the caller.
                    InstallListener _arg2 = InstallListener.Stub.asInterface(data.readStrongBinder());
                    this.installPackage(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addSchedule: {
                    int _arg0 = data.readInt();
                    ScheduleType _arg1 = _Parcel.readTypedObject(data, ScheduleType.CREATOR);
                    // The type is read before the Bundle, matching the Proxy's write order; either
                    // may be null because of the presence marker.
                    Bundle _arg2 = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    long _result = this.addSchedule(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getSchedules: {
                    int _arg0 = data.readInt();
                    List<ScheduleElement> _result = this.getSchedules(_arg0);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_removeSchedule: {
                    int _arg0 = data.readInt();
                    long _arg1 = data.readLong();
                    boolean _result = this.removeSchedule(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isScheduleSupported: {
                    int _arg0 = data.readInt();
                    ScheduleType _arg1 = _Parcel.readTypedObject(data, ScheduleType.CREATOR);
                    boolean _result = this.isScheduleSupported(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // With PARCELABLE_WRITE_RETURN_VALUE, ParcelFileDescriptor.writeToParcel closes
                // the service's copy of the descriptor after writing it, so the service must not
                // use the returned descriptor after this case.
                case TRANSACTION_takeScreenShot: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    ParcelFileDescriptor _result = this.takeScreenShot(_arg0, _arg1);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // Format and quality are read as the third and fourth ints, after version and
                // display id, and reach the implementation without checks.
                case TRANSACTION_takeScreenShotWithCompressFormat: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    ParcelFileDescriptor _result = this.takeScreenShotWithCompressFormat(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getFactoryModeStatus: {
                    int _arg0 = data.readInt();
                    FactoryModeStatus _result = this.getFactoryModeStatus(_arg0);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getSupportedFeatureList: {
                    int _arg0 = data.readInt();
                    List<Feature> _result = this.getSupportedFeatureList(_arg0);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getFeatureStatus: {
                    int _arg0 = data.readInt();
                    Feature _arg1 = _Parcel.readTypedObject(data, Feature.CREATOR);
                    int _result = this.getFeatureStatus(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setFeatureStatus: {
                    int _arg0 = data.readInt();
                    Feature _arg1 = _Parcel.readTypedObject(data, Feature.CREATOR);
                    int _arg2 = data.readInt();
                    this.setFeatureStatus(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // The serial string goes back as written; a null from the implementation arrives
                // at the Proxy as null.
                case TRANSACTION_getSerialNumber: {
                    int _arg0 = data.readInt();
                    String _result = this.getSerialNumber(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Only the path is read; the implementation opens that path itself.
                case TRANSACTION_requestBugReport: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.requestBugReport(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestDumpsys: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.requestDumpsys(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reboot: {
                    int _arg0 = data.readInt();
                    this.reboot(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // The last numbered case; any code beyond it falls to the default branch.
                case TRANSACTION_clearApplicationData: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.clearApplicationData(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    // Codes with no case go to Binder.onTransact, which handles the platform's own
                    // codes and returns false for an unknown one.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        /**
         * Codes are matched by number on both sides, so existing methods keep their offsets and
         * new ones are appended.
         */
        static final int TRANSACTION_getServiceVersion = (IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * Each offset is fixed, so adding a method means taking the next unused offset rather than
         * renumbering these.
         */
        static final int TRANSACTION_changeOrientation = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getDisplayAttributeMaximum = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getDisplayAttributeMinimum = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getDisplayAttributeValue = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_setDisplayAttributeValue = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getDisplaysAttributeMaximum = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getDisplaysAttributeMinimum = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getDisplaysAttributeValue = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_setDisplaysAttributeValue = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getBacklightSensorStatus = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getDisplayIds = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_getDisplayStatus = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_getPanelCumulativeUptime = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_isPanelCumulativeUptimeTrackingSupported = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_getSupportedDisplayAttribute = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_getSupportedDisplayId = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_getSupportedDisplayOrientation = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_getDisplayDensity = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_setDisplayDensity = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_getDisplaySize = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_setDisplaySize = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_getSystemSetting = (IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_putSystemSetting = (IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_setLocale = (IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_enablePackage = (IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_requestPermission = (IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_requestGrantSystemAccess = (IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_revokeGrantSystemAccess = (IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_checkGrantSystemAccess = (IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_installPackage = (IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_addSchedule = (IBinder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_getSchedules = (IBinder.FIRST_CALL_TRANSACTION + 32);
        static final int TRANSACTION_removeSchedule = (IBinder.FIRST_CALL_TRANSACTION + 33);
        static final int TRANSACTION_isScheduleSupported = (IBinder.FIRST_CALL_TRANSACTION + 34);
        static final int TRANSACTION_takeScreenShot = (IBinder.FIRST_CALL_TRANSACTION + 35);
        static final int TRANSACTION_takeScreenShotWithCompressFormat = (IBinder.FIRST_CALL_TRANSACTION + 36);
        static final int TRANSACTION_getFactoryModeStatus = (IBinder.FIRST_CALL_TRANSACTION + 37);
        static final int TRANSACTION_getSupportedFeatureList = (IBinder.FIRST_CALL_TRANSACTION + 38);
        static final int TRANSACTION_getFeatureStatus = (IBinder.FIRST_CALL_TRANSACTION + 39);
        static final int TRANSACTION_setFeatureStatus = (IBinder.FIRST_CALL_TRANSACTION + 40);
        static final int TRANSACTION_getSerialNumber = (IBinder.FIRST_CALL_TRANSACTION + 41);
        static final int TRANSACTION_requestBugReport = (IBinder.FIRST_CALL_TRANSACTION + 42);
        static final int TRANSACTION_requestDumpsys = (IBinder.FIRST_CALL_TRANSACTION + 43);
        static final int TRANSACTION_reboot = (IBinder.FIRST_CALL_TRANSACTION + 44);
        /**
         * The highest offset is 45, so the contract has 46 numbered methods, all within the user
         * call range that enforceInterface covers.
         */
        static final int TRANSACTION_clearApplicationData = (IBinder.FIRST_CALL_TRANSACTION + 45);
    }
    /**
     * The only method with no version argument. Its Proxy writes just the token and reads one int
     * back.
     */
    int getServiceVersion() throws RemoteException;
    /**
     * The implementation receives the caller's version as its first argument, along with the
     * display and rotation ints.
     */
    void changeOrientation(int version, int displayId, int rotation) throws RemoteException;
    int getDisplayAttributeMaximum(int version, DisplayAttribute attribute) throws RemoteException;
    int getDisplayAttributeMinimum(int version, DisplayAttribute attribute) throws RemoteException;
    int getDisplayAttributeValue(int version, DisplayAttribute attribute) throws RemoteException;
    void setDisplayAttributeValue(int version, DisplayAttribute attribute, int value) throws RemoteException;
    /**
     * The plural attribute calls add an int array of display ids after the attribute.
     */
    int getDisplaysAttributeMaximum(int version, DisplayAttribute attribute, int[] displayIds) throws RemoteException;
    int getDisplaysAttributeMinimum(int version, DisplayAttribute attribute, int[] displayIds) throws RemoteException;
    int getDisplaysAttributeValue(int version, DisplayAttribute attribute, int[] displayIds) throws RemoteException;
    void setDisplaysAttributeValue(int version, DisplayAttribute attribute, int[] displayIds, int value) throws RemoteException;
    /**
     * May return null, which the marker encoding carries to the caller as null.
     */
    BacklightSensorStatus getBacklightSensorStatus(int version) throws RemoteException;
    int[] getDisplayIds(int version) throws RemoteException;
    DisplayStatus getDisplayStatus(int version, int displayId) throws RemoteException;
    long getPanelCumulativeUptime(int version, int displayId) throws RemoteException;
    boolean isPanelCumulativeUptimeTrackingSupported(int version, int displayId) throws RemoteException;
    List<DisplayAttribute> getSupportedDisplayAttribute(int version) throws RemoteException;
    DisplayId getSupportedDisplayId(int version, DisplayAttribute attribute) throws RemoteException;
    int[] getSupportedDisplayOrientation(int version, int displayId) throws RemoteException;
    int getDisplayDensity(int version, int displayId) throws RemoteException;
    void setDisplayDensity(int version, int displayId, int dpi) throws RemoteException;
    int[] getDisplaySize(int version, int displayId) throws RemoteException;
    void setDisplaySize(int version, int displayId, int widthPx, int heightPx) throws RemoteException;
    String getSystemSetting(int version, String key) throws RemoteException;
    void putSystemSetting(int version, String key, String value) throws RemoteException;
    void setLocale(int version, String languageTag) throws RemoteException;
    void enablePackage(int version, String packageName, String className, boolean enable) throws RemoteException;
    void requestPermission(int version, String packageName, String[] permissions) throws RemoteException;
    void requestGrantSystemAccess(int version, String packageName) throws RemoteException;
    void revokeGrantSystemAccess(int version, String packageName) throws RemoteException;
    boolean checkGrantSystemAccess(int version, String packageName) throws RemoteException;
    /**
     * The listener crosses as a binder reference, so the service can hold it and call it after
     * this method returns.
     */
    void installPackage(int version, String uri, InstallListener listener) throws RemoteException;
    long addSchedule(int version, ScheduleType type, Bundle extras) throws RemoteException;
    List<ScheduleElement> getSchedules(int version) throws RemoteException;
    boolean removeSchedule(int version, long scheduleId) throws RemoteException;
    boolean isScheduleSupported(int version, ScheduleType type) throws RemoteException;
    /**
     * The returned descriptor is sent with PARCELABLE_WRITE_RETURN_VALUE, so the service's copy is
     * closed once the reply is written.
     */
    ParcelFileDescriptor takeScreenShot(int version, int displayId) throws RemoteException;
    ParcelFileDescriptor takeScreenShotWithCompressFormat(int version, int displayId, int format, int quality) throws RemoteException;
    FactoryModeStatus getFactoryModeStatus(int version) throws RemoteException;
    List<Feature> getSupportedFeatureList(int version) throws RemoteException;
    int getFeatureStatus(int version, Feature feature) throws RemoteException;
    void setFeatureStatus(int version, Feature feature, int value) throws RemoteException;
    String getSerialNumber(int version) throws RemoteException;
    /**
     * The implementation receives a path string, not an open file.
     */
    void requestBugReport(int version, String outputPath) throws RemoteException;
    void requestDumpsys(int version, String outputPath) throws RemoteException;
    void reboot(int version) throws RemoteException;
    void clearApplicationData(int version, String packageName) throws RemoteException;
    /**
     * Helpers for objects that may be null: each object is preceded by an int marker, 1 when an
     * object follows and 0 when it is null. Both Proxy and Stub use them, so the same marker
     * layout holds in both directions.
     */
    class _Parcel {
        /**
         * Reads the marker and, when it is non-zero, lets the creator read the object's fields
         * from the same parcel. For example, a reply holding 0 returns null and consumes only four
         * bytes.
         */
        private static <T> T readTypedObject(
                Parcel parcel,
                Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        /**
         * Writes 1 and then the object's fields, or a single 0 for null; readTypedObject reverses
         * this.
         */
        private static <T extends Parcelable> void writeTypedObject(
                Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    /**
     * Both the token each Proxy call writes and the key the Stub registers under; a binder whose
     * descriptor differs is not returned by queryLocalInterface and fails enforceInterface.
     */
    public static final java.lang.String DESCRIPTOR = "com.obvetia.display.system.IPlatformService";
}

/*
 * Binder interface type implemented by SystemServiceProxy; it adds no methods itself.
 */
package com.obvetia.display.manager;

import android.os.IInterface;

public interface SystemService extends IInterface {
}

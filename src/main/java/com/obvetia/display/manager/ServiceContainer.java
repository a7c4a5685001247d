/*
 * Binder interface type for the container whose proxy hands out SystemService.
 */
package com.obvetia.display.manager;

import android.os.IInterface;

public interface ServiceContainer extends IInterface {
}

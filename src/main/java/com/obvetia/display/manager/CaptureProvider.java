/*
 * Empty marker type that HardwareScreenCapture implements and ScreenCapture stores.
 */
package com.obvetia.display.manager;

public interface CaptureProvider {

}

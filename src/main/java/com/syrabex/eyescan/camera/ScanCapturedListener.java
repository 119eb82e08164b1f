/*
 * Receives the finished round's median JPEG bytes (possibly null) and its diameter.
 */
package com.syrabex.eyescan.camera;

public interface ScanCapturedListener {
	void onScanCaptured(byte[] scan, double eyeDiameter);
}

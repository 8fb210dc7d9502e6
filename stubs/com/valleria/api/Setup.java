package com.valleria.api;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * STAND-IN for the printer SDK's licence and connection manager, which can't be had here: its
 * activation needs the maker's key. Only the members that Printer_GEN, Printer_ESC and
 * PrintReceipt call are here. The licence check stays in force: activation always fails, whatever
 * the licence resource holds, so the printers answer with their not-licensed codes. The streams
 * are kept as the real manager keeps them.
 */
public class Setup {

	public static boolean help = false;

	public enum EmulationMode { PRIDE_GEN, LEGEND_GEN, PRIDE_ESC, LEGEND_ESC, BOTH_GEN_ESC }

	public enum LicenseMode { DEVICE_LIST, FULL_VERSION, DEMO_MODE }

	private OutputStream outputStream;
	private InputStream inputStream;
	private boolean streamsChanged;

	/**
	 * Always refuses: no licence is accepted by this stand-in.
	 */
	public boolean blActivateLibrary(Context context, int licenceResource) {
		return false;
	}

	public boolean isActivated() {
		return false;
	}

	public boolean isLicensed() {
		return false;
	}

	public boolean isLicenseValid() {
		return false;
	}

	/**
	 * Known only after an activation, which never happens here.
	 */
	public EmulationMode getEmulationMode() {
		return null;
	}

	public LicenseMode getLicenseMode() {
		return null;
	}

	public boolean isDeviceVerified() {
		return false;
	}

	/**
	 * Refuses every device (a non-zero answer).
	 */
	public int verifyDevice(Context context, OutputStream out, InputStream in) {
		return -1;
	}

	public boolean isAutoReconnect() {
		return false;
	}

	public void setStreams(OutputStream out, InputStream in) {
		outputStream = out;
		inputStream = in;
		streamsChanged = true;
	}

	public void setStreamsChanged(boolean changed) {
		streamsChanged = changed;
	}

	public boolean isStreamChanged() {
		return streamsChanged;
	}

	public boolean isStreamsChanged() {
		return streamsChanged;
	}

	public boolean hasValidStreams() {
		return outputStream != null && inputStream != null;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}

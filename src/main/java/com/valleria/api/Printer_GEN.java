/*
 * Drives a printer over a pair of byte streams. Each operation frames a command, writes it to the
 * output stream and waits for a status byte under an eight-second Timer-based timeout;
 * statusToCode turns that byte into one of the int codes below. Text and fixed-width binary lines
 * are first queued as PrintItems by iAddData. iStartPrinting then discards stale input with the
 * JunkReader thread, cuts each item into 24- or 42-byte lines behind a font byte, and sends them
 * one or four lines per frame. Bitmaps pass through readBmpHeader, are reduced to one bit per dot
 * by thresholding or 3 x 3 dithering, and are run-length coded row by row into checksummed
 * packets, which are either sent at once or returned by bGenerateBmpPackets for a later iBmpPrint.
 * Every public call first refreshes the streams when Setup reports a change and gates on
 * checkDevice, and most also gate on Setup.isLicensed; the queue, the timeout flag and the timeout
 * timer are static and so shared by all instances.
 */
package com.valleria.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Every command follows one pattern: flush, startTimeout, write, busy-wait until available()
 * reports a byte or timedOut is set, then read and map the first reply byte. Return codes are zero
 * for success and negative for every failure, so callers can simply test status != SUCCESS.
 */
public class Printer_GEN {

	/**
	 * Returned when a bitmap cannot be opened, when its header is not a 24- or 32-bit BM header,
	 * or when its width is not 384 dots.
	 */
	public static final int BMP_FILE_ERROR = -9;

	private static final String LOG_TAG = "Prowess SDK Printer-GEN ";

	/*************** Public Constants ********************/

	public static final int FAILURE = -1;
	/**
	 * statusToCode yields this only for the status byte 0x80, and every per-packet loop also
	 * treats 0x80 as the signal to keep sending.
	 */
	public static final int SUCCESS = 0;

	/**
	 * PAPER_OUT, PLATEN_OPEN, HIGH_HEADTEMP, LOW_HEADTEMP and IMPROPER_VOLTAGE each come from one
	 * specific status byte in statusToCode, and each is returned only after a three-second pause.
	 */
	public static final int PAPER_OUT = -2;
	public static final int PLATEN_OPEN = -3;
	public static final int HIGH_HEADTEMP = -4;

	public static final int LOW_HEADTEMP = -5;
	public static final int IMPROPER_VOLTAGE = -7;
	/**
	 * Returned when the print queue is empty at print time.
	 */
	public static final int NO_DATA = -8;
	/**
	 * Returned in these cases: null streams; empty, overlong or wrongly formed barcode data; an
	 * out-of-range barcode type; empty text; an out-of-range text font; a copy count below one; a
	 * null packet array.
	 */
	public static final int PARAM_ERROR = -10;
	/**
	 * Returned when the timeout task sets timedOut before the printer has sent any byte, that is,
	 * after timeoutMs of silence.
	 */
	public static final int NO_RESPONSE = -11;
	/**
	 * Binary iAddData returns this when the data is longer than the chosen font's line width: 42
	 * bytes for small fonts, 24 for large.
	 */
	public static final int LIMIT_EXCEEDED = -13;
	/**
	 * iAddData returns this when a new item's orientation differs from the last queued item, which
	 * keeps a queue either entirely upright or entirely reversed.
	 */
	public static final int FONT_ORIENTATION_MISMATCH = -12;

	/**
	 * Returned before any other work by the calls that check Setup.isLicensed and find it false.
	 */
	public static final int DEMO_VERSION = -51;
	/**
	 * This is checkDevice's starting value. It is returned when Setup reports the device as not
	 * activated, or when the license mode matches none of the three modes handled there.
	 */
	public static final int NOT_ACTIVATED = -50;
    /**
     * Returned by checkDevice when the device is activated but its emulation mode is not one of
     * the three modes it accepts.
     */
    public static final int NOT_SUPPORTED = -52;
    /**
     * Returned by checkDevice in device-list licensing when the device is not yet verified and
     * verifyDevice does not return 0.
     */
    public static final int INVALID_DEVICE_ID = -53;

	/********** Font and barcode types ******************/
	public static final byte FONT_LARGE_NORMAL = 0x01;
	public static final byte FONT_LARGE_BOLD = 0x02;
	public static final byte FONT_SMALL_NORMAL = 0x03;
	public static final byte FONT_SMALL_BOLD = 0x04;
	public static final byte FONT_UL_LARGE_NORMAL = 0x05;
	public static final byte FONT_UL_LARGE_BOLD = 0x06;
	public static final byte FONT_UL_SMALL_NORMAL = 0x07;
	public static final byte FONT_UL_SMALL_BOLD = 0x08;

	/**
	 * Selectors 9 to 16 map to wire bytes 0xD0 to 0xD7, which isReversedFont recognises; items in
	 * these fonts are queued and sent last line first.
	 */
	public static final byte FONT_180_LARGE_NORMAL = 0x09;
	public static final byte FONT_180_LARGE_BOLD = 0x0A;
	public static final byte FONT_180_SMALL_NORMAL = 0x0B;
	public static final byte FONT_180_SMALL_BOLD = 0x0C;
	public static final byte FONT_180_UL_LARGE_NORMAL = 0x0D;
	public static final byte FONT_180_UL_LARGE_BOLD = 0x0E;
	public static final byte FONT_180_UL_SMALL_NORMAL = 0x0F;
	public static final byte FONT_180_UL_SMALL_BOLD = 0x10;

	/**
	 * Barcode selectors accepted by printBarcode, which rejects anything outside 1 to 5. Each maps
	 * to its own command prefix and length limit, in order: 25 digits, 12 digits, 25 characters
	 * from the 3-of-9 set, 12 such characters, and 12 digits.
	 */
	public static final byte BARCODE_2OF5_COMPRESSED = 0x01;
	public static final byte BARCODE_2OF5_UNCOMPRESSED = 0x02;
	public static final byte BARCODE_3OF9_COMPRESSED = 0x03;
	public static final byte BARCODE_3OF9_UNCOMPRESSED = 0x04;
	public static final byte BARCODE_EAN_13_STANDARD = 0x05;
	/**
	 * FRAME_START, FRAME_TYPE and FRAME_END wrap every text frame built by frameBytes and
	 * frameBytesDirect; FRAME_START also opens the fixed short commands.
	 */
	private static final byte FRAME_START = (byte) 0x8A;
	private static final byte FRAME_TYPE = (byte) 0xC3;
	private static final byte FRAME_END = 0x04;
	/**
	 * Upper bound on the encoded row data gathered in one bitmap packet. The encoders close a
	 * packet before appending a row that would push dataIx past this bound. Because the bound is
	 * under 256, the length always fits the single header byte hdrData[3].
	 */
	private static final int MAX_PACKET_SIZE = 240;
	/**
	 * Terminates the fixed short commands and the bitmap packets, and is also one of the terms
	 * XORed into the bitmap checksum.
	 */
	private static final byte PACKET_END = 0x04;
	/**
	 * fontCode and smallFontText are static, so all instances share them. Only binary iAddData
	 * writes them, as scratch values just before it stores them into the new PrintItem.
	 */
	private static byte fontCode;
	private static boolean smallFontText;
	/**
	 * Static queue of pending items. The constructor replaces it, so creating a second instance
	 * discards whatever the first had queued. iAddData appends, iFlushBuf clears, and printing
	 * reads the items without removing them.
	 */
	private static Vector<PrintItem> printItems;
	/**
	 * When true, feedBlankLines sends nothing; no code in this class assigns it.
	 */
	private static boolean feedDisabled = false;
	/**
	 * Copied from Setup.help once, when the class initialises, so later changes to Setup.help are
	 * not seen here. It only gates debug logging.
	 */
	private static volatile boolean help = Setup.help;
	/**
	 * Written by the timeout task on the Timer thread and polled by the busy-wait loops on the
	 * caller's thread; volatile makes the write visible to the loop. Each command resets it to
	 * false before starting its timeout.
	 */
	private static volatile boolean timedOut = false; // variable to track
														// timeout condition
	private static Timer timeoutTimer;

	/**
	 * junkTimer, junkTask and junkReader exist only for the length of one flushJunkData call;
	 * cancelJunkTimer nulls them again.
	 */
	private Timer junkTimer;
	private TimerTask timeoutTask;
	private TimerTask junkTask;
	private JunkReader junkReader;
	byte[] cachedBuffer;
	byte[] scratchBuffer;
	/**
	 * Frames most recently built by printQueue for one item.
	 */
	private byte[][] packets;

	/**
	 * Header fields filled by readBmpHeader. bmpWidth and bmpHeight then size every conversion
	 * array and row loop, so the header must be read before printBitmap or convertBitmapToPackets
	 * runs.
	 */
	private int bmpType; // BMP VARIALES
	private int bmpFileSize;
	private int bmpDataOffset;
	private int bmpHeaderSize;
	private int bmpWidth;
	private int bmpHeight;
	private int bmpBitCount;
	private int bmpImageSize;
	byte statusByte = 0x00;
	/**
	 * Status exposed by iGetReturnCode. The String-returning calls, the timeout task and several
	 * helpers write it; the timeout task writes it from the Timer thread.
	 */
	private int returnCode = 0;

	private int printIndex = 1;
	
	private boolean resetPending = false;

	/**
	 * How long JunkReader drains input before the junk task stops it.
	 */
	private long junkDelayMs = 200; // milli second delay
	/**
	 * Handshake between flushJunkData, JunkReader and the junk task. It is cleared before the
	 * reader starts, set by the task, by cancelJunkTimer or by the reader's exception handler, and
	 * polled by both loops to end the drain.
	 */
	private volatile boolean junkDone = false; // set once the junk read is over

	/**
	 * Silence allowed between writing a command and the first reply byte before timedOut is
	 * raised.
	 */
	private long timeoutMs = 8 * 1000; // 8 second timeout
	/**
	 * Set by readBmpHeader: true means 24-bit pixels read as 3 bytes each, false means 32-bit
	 * pixels read as 4 bytes each.
	 */
	private boolean is24Bit = false;

	/**
	 * Current streams. reinitStreams swaps in Setup's streams when Setup reports a change, and
	 * checkDevice hands these back to Setup.
	 */
	private InputStream inStream;
	private OutputStream outStream;
	Setup setup;

	/**
	 * Clearing Setup's streams-changed flag keeps the first public call from replacing the streams
	 * just passed in. printItems is static, so this also empties the queue for any other instance.
	 */
	public Printer_GEN(Setup setup, OutputStream outSt, InputStream inSt) throws Exception {
		if (setup == null || outSt == null || inSt == null) {
			throw new Exception("Null Parameters");
		}
		inStream = inSt;
		outStream = outSt;
		printItems = new Vector<PrintItem>();
		this.setup = setup;
		this.setup.setStreamsChanged(false);
	}

	// --------------------------------------------------//
	// >>>>>>>>>>>>>>>>>> PRIVATE METHODS

	private int statusToCode(byte status) {

		// Maps the first reply byte to a status code: 0x80 is SUCCESS, and five specific bytes map
		// to the printer fault codes after a three-second waitPrinterDelay. Anything else is
		// FAILURE, including the 0 left in a reply buffer that was never filled. For example, 0x42
		// sleeps 3000 ms and then returns PLATEN_OPEN, which is -3.
		if (help)
			Log.d("RETURNCODE", "INSIDE VERIFY" + status);

		if (status == (byte) 0x80)
			return SUCCESS;
		if (status == (byte) 0x41) {
            waitPrinterDelay();
			return PAPER_OUT;
        }
		if (status == (byte) 0x42) {
            waitPrinterDelay();
            return PLATEN_OPEN;
        }
		if (status == (byte) 0x48) {
            waitPrinterDelay();
            return HIGH_HEADTEMP;
        }
		if (status == (byte) 0x44) {
            waitPrinterDelay();
            return LOW_HEADTEMP;
        }
		if (status == (byte) 0x50) {
            waitPrinterDelay();
            return IMPROPER_VOLTAGE;
        }
		return FAILURE;
	}

	/**
	 * Prints the whole queue count times and stops at the first non-SUCCESS status. An empty queue
	 * gives NO_DATA before any I/O; otherwise stale input is drained once, before the first copy.
	 * Only the first item's font is tested because iAddData refuses items of the other
	 * orientation, so that single test decides for the whole queue. The queue is not emptied
	 * afterwards.
	 */
	private int printCopies(int count) {
		int status = 0;

		if (!printItems.isEmpty()) {
			flushJunkData();
			for (int i = 0; i < count; i++) {
				if (isReversedFont(printItems.get(0).font)) {
					status = printQueueSingle();
				} else {
					status = printQueueGrouped();
				}
				if (status != SUCCESS)
					return status;
			}
			return status;
		} else {
			return NO_DATA;
		}
	}

	/**
	 * Converts the pixel data left in is after readBmpHeader into one bit per dot and sends it
	 * through sendEncodedLines. Only 384-dot-wide images are accepted, which gives 48 bytes per
	 * printed row; any other width closes the stream and returns BMP_FILE_ERROR. fBmpFile is not
	 * read.
	 */
	private int printBitmap(File fBmpFile, OutputStream os, InputStream is, boolean toDither) {
		int retVal;
		int bmpBitmap[] = new int[4];

		try {
			// One int per output byte, eight dots each: a 384 x 100 image needs 4800 entries.
			int BMP_Bitmap[] = new int[(bmpWidth * bmpHeight) / 8];
			// Only the first three bytes of each pixel are used; for 32-bit pixels the fourth byte
			// is stepped over.
			int iBytesPerPixel = (is24Bit) ? 3 : 4;

			if (bmpWidth == 384)
			{
				if (help)
					Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2 >....!");

				// The whole remaining stream is collected in memory first so the pixel loop can
				// index by byte offset. A 24-bit row of 384 pixels is 1152 bytes, a multiple of
				// four, so BMP row padding never occurs and pixels follow one another directly.
				byte[] buf = new byte[8192];

				if (help)
					Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2a >....!");

				ByteBuffer bBuffer = new ByteBuffer();

				int i;
				while ((i = is.read(buf)) >= 0) {
					bBuffer.appendBytes(buf, i);
				}
				buf = bBuffer.getBuffer();

				if (help)
					Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2b >....!");

				int iTotalDots = bmpWidth * bmpHeight;

				int iGray[] = new int[iTotalDots];

				int iBitmapIx = 0;
				int iIndT = 0;
				int bmp_bitmap_cur_byte = 0;
				int bmp_bitmap_cur_bit = 0x80;

				// Pixels are walked in file order. The rows are later sent from the last one
				// stored back to the first, which for a positive BMP height means top to bottom on
				// paper.
				for (int iDither = 0; iDither < iTotalDots; iDither++) {
					bmpBitmap[0] = buf[iIndT + 0];
					bmpBitmap[1] = buf[iIndT + 1];
					bmpBitmap[2] = buf[iIndT + 2];
					iIndT += iBytesPerPixel;

					if (toDither) {
						// The gray level is the midrange of the three channels. Each channel is
						// masked to 0..255 first, because the buffer bytes are signed.
						int iIndR = midrangeOf3(bmpBitmap[0] & 0xFF, bmpBitmap[1] & 0xFF, bmpBitmap[2] & 0xFF);

						if (iIndR < 0) {
							iIndR = 0;
						}

						if (iIndR > 255) {
							iIndR = 255;
						}

						iGray[iDither] = iIndR; // grayscale value

					} else {
						// A channel counts as dark when its value XOR 0xFF exceeds 100. Because
						// the bytes are signed, 0x40 gives 191 and passes, while 0xC8 is -56,
						// stays negative after the XOR and fails. In effect a dot is set only when
						// all three channels are below 0x80.
						if (((bmpBitmap[0] ^ 0xFF) > 100) && ((bmpBitmap[1] ^ 0xFF) > 100)
								&& ((bmpBitmap[2] ^ 0xFF) > 100)) {
							// Dots fill each byte from bit 7 downward, so the leftmost of each
							// eight pixels becomes the most significant bit.
							bmp_bitmap_cur_byte |= bmp_bitmap_cur_bit;
						}
						bmp_bitmap_cur_bit = (bmp_bitmap_cur_bit >> 1);
						// After eight pixels the byte is complete and stored; with width 384 every
						// row ends exactly on a byte boundary.
						if (bmp_bitmap_cur_bit == 0) {
							BMP_Bitmap[iBitmapIx] = bmp_bitmap_cur_byte;
							bmp_bitmap_cur_bit = 0x80;
							bmp_bitmap_cur_byte = 0;
							iBitmapIx++;
						}

					}
				}

				if (toDither) {

					try {
						// Dithering works on three-row groups, so the row count is rounded up to a
						// multiple of three, for example 100 rows to 102. The added rows stay 0 in
						// iGrayPadded, and BMP_Bitmap is reallocated at 48 bytes for each padded
						// row.
						int iTotalRowsCopy = bmpHeight;

						if (bmpHeight % 3 != 0) {
							iTotalRowsCopy = iTotalRowsCopy + (3 - (bmpHeight % 3));
						}

						int iGrayPadded[] = new int[iTotalRowsCopy * 384];
						BMP_Bitmap = new int[iTotalRowsCopy * 48];

						System.arraycopy(iGray, 0, iGrayPadded, 0, iGray.length);
						ByteBuffer bBuffer1 = new ByteBuffer();

						int iPix = 0;

						// Each pass handles three rows at once. It reads 3 x 3 blocks whose
						// offsets +384 and +768 reach the same columns in the next two rows.
						for (int iDitThreeRows = 0; iDitThreeRows < (bmpHeight / 3); iDitThreeRows++) {

							ByteBuffer bLineBuffer1 = new ByteBuffer();
							ByteBuffer bLineBuffer2 = new ByteBuffer();
							ByteBuffer bLineBuffer3 = new ByteBuffer();

							int ibDitBit1 = 0;
							int ibDitBit2 = 0;
							int ibDitBit3 = 0;
							int bitsFilled = 0;

							// 128 blocks of three dots cover the 384-dot row, and each block adds
							// three bits to each of the three row accumulators.
							for (int iTotalThreeDots = 0; iTotalThreeDots < bmpWidth; iTotalThreeDots += 3) {

								int b1 = quantizePixel(iGrayPadded[iPix]);
								int b2 = quantizePixel(iGrayPadded[iPix + 1]);
								int b3 = quantizePixel(iGrayPadded[iPix + 2]);
								int b4 = quantizePixel(iGrayPadded[iPix + 384]);
								int b5 = quantizePixel(iGrayPadded[iPix + 385]);
								int b6 = quantizePixel(iGrayPadded[iPix + 386]);
								int b7 = quantizePixel(iGrayPadded[iPix + 768]);
								int b8 = quantizePixel(iGrayPadded[iPix + 769]);
								int b9 = quantizePixel(iGrayPadded[iPix + 770]);

								iPix = iPix + 3;

								// ditherBlock returns one value per row, with the block's three
								// dots in bits 23 to 21.
								int i4BColors[] = ditherBlock(b1, b2, b3, b4, b5, b6, b7, b8, b9);

								// shift runs 0, 3, ..., 21. The second block of a group therefore
								// lands in bits 20 to 18, and after eight blocks all 24 bits hold
								// dots.
								int shift = bitsFilled % 24;

								switch (shift) {

								case 0: {
									ibDitBit1 |= (i4BColors[0] >> shift);
									ibDitBit2 = (i4BColors[1] >> shift) | ibDitBit2;
									ibDitBit3 = (i4BColors[2] >> shift) | ibDitBit3;
									break;
								}
								case 3:
								case 6:
								case 9:
								case 12:
								case 15:
								case 18:
								case 21: {
									ibDitBit1 |= (i4BColors[0] >> shift);
									ibDitBit2 = (i4BColors[1] >> shift) | ibDitBit2;
									ibDitBit3 = (i4BColors[2] >> shift) | ibDitBit3;
									break;
								}
								default:
									break;
								}
								bitsFilled += 3;

								// Every eight blocks, that is every 24 dots, each accumulator is
								// split into three bytes, high byte first, and appended to its row
								// buffer. 384 / 24 = 16 flushes give the 48 bytes of a row.
								if (bitsFilled == 24) {
									bLineBuffer1.appendByte((byte) ((ibDitBit1 >> 16) & 0xFF));
									bLineBuffer2.appendByte((byte) ((ibDitBit2 >> 16) & 0xFF));
									bLineBuffer3.appendByte((byte) ((ibDitBit3 >> 16) & 0xFF));

									bLineBuffer1.appendByte((byte) ((ibDitBit1 >> 8) & 0xFF));
									bLineBuffer2.appendByte((byte) ((ibDitBit2 >> 8) & 0xFF));
									bLineBuffer3.appendByte((byte) ((ibDitBit3 >> 8) & 0xFF));

									bLineBuffer1.appendByte((byte) (ibDitBit1 & 0xFF));
									bLineBuffer2.appendByte((byte) (ibDitBit2 & 0xFF));
									bLineBuffer3.appendByte((byte) (ibDitBit3 & 0xFF));

									bitsFilled = 0;
									ibDitBit1 = 0;
									ibDitBit2 = 0;
									ibDitBit3 = 0;
								}

							}

							// skip the two rows already consumed by this group
							iPix = iPix + 768;

							byte[] bLine1 = bLineBuffer1.getBuffer();
							byte[] bLine2 = bLineBuffer2.getBuffer();
							byte[] bLine3 = bLineBuffer3.getBuffer();

							if (help) {
								Log.d(LOG_TAG, "DITHER bLine1 = :" + bLine1.length);
								Log.d(LOG_TAG, "DITHER bLine2 = :" + bLine2.length);
								Log.d(LOG_TAG, "DITHER bLine3 = :" + bLine3.length);
							}

							// The rows of a group are appended in order, so bDithered holds rows
							// in source order, 48 bytes each.
							bBuffer1.appendBytes(bLine1);
							bBuffer1.appendBytes(bLine2);
							bBuffer1.appendBytes(bLine3);

						}

						byte[] bDithered = bBuffer1.getBuffer();

						if (help)
							Log.d(LOG_TAG, "DITHER Ends.... : " + bDithered.length + ", LenExp: " + BMP_Bitmap.length);
						// Stored as unsigned ints so that sendEncodedLines can compare them with
						// 0x00 and 0xFF.
						for (int y = 0; y < bDithered.length; y++) {
							BMP_Bitmap[y] = (bDithered[y] & 0xFF);
						}

					} catch (Exception excep) {
						if (help) {
							Log.e(LOG_TAG, "DIETHER RELATIVE IDEA FAILED....!");
							excep.printStackTrace();
						}
						is.close();
						return FAILURE;
					}

				}

				// The source stream is closed before transmission begins; sendEncodedLines works
				// only from the in-memory array.
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}

				// The result is the status of the first failing packet, or of the last packet when
				// none fails.
				retVal = sendEncodedLines(BMP_Bitmap, os);

				if (help)
					Log.d("retvalue ", retVal + "");
				return retVal;
			}

			else {
				if (help)
					Log.e(LOG_TAG, "File size not supported");

				is.close();
				return BMP_FILE_ERROR;
			}

		} catch (IOException e) {
			// A read failure closes the stream and reports FAILURE.
			e.printStackTrace();
			try { is.close(); } catch (Exception e1) { }
			return FAILURE;
		}

	}

	/**
	 * Validates the request, drains stale input, sends one barcode command and maps the single
	 * reply byte. Every validation failure returns PARAM_ERROR before anything is written. If the
	 * write or the read throws, respBuf[0] stays 0 and the method returns FAILURE through
	 * statusToCode.
	 */
	private int printBarcode(OutputStream os, InputStream is, byte bBarcodeType, String stData) {
		byte[] respBuf = new byte[1];
		int retVal = PARAM_ERROR;

		if (is == null || os == null)
			return retVal;

		if (stData == null || stData.length() < 1)
			return retVal;

		// Only the five BARCODE_ selectors are accepted.
		if (bBarcodeType <= 0 || bBarcodeType > 5)
			return retVal;

		flushJunkData();

		// Cleared before startTimeout, so that a timeout left over from an earlier command cannot
		// end this wait at once.
		timedOut = false;
		// Each type's command is built as hex text: a fixed per-type prefix, the hex form of the
		// data bytes, and a closing 04, which HexString then converts to bytes.
		byte[] command = new byte[0];

		if (bBarcodeType == BARCODE_2OF5_COMPRESSED) {
			// isDigitsUpTo also accepts the empty string, but empty data was already rejected
			// above.
			if (isDigitsUpTo(stData, 25)) // max 25 digits for this type
				command = HexString.hexToBuffer("8AC492" + HexString.stringToHex(stData) + "04");
			else
				return retVal;

			if (help)
				Log.d(LOG_TAG, "Barcode print 1 command :\n" + HexString.bufferToHex(command));
		} else if (bBarcodeType == BARCODE_2OF5_UNCOMPRESSED) {
			if (isDigitsUpTo(stData, 12)) // max 12 digits for this type
				command = HexString.hexToBuffer("8AC493" + HexString.stringToHex(stData) + "04");
			else
				return retVal;

			if (help)
				Log.d(LOG_TAG, "Barcode print 2 command :\n" + HexString.bufferToHex(command));
		} else if (bBarcodeType == BARCODE_3OF9_COMPRESSED) {
			// max 25 characters for this type
			if (stData != null && stData.length() <= 25 && isBarcodeData(stData.getBytes()))
				command = HexString.hexToBuffer("8AC490" + HexString.stringToHex(stData) + "04");
			else
				return retVal;

			if (help)
				Log.d(LOG_TAG, "Barcode print 3 command :\n" + HexString.bufferToHex(command));

		} else if (bBarcodeType == BARCODE_3OF9_UNCOMPRESSED) {
			// max 12 characters for this type
			if (stData != null && stData.length() <= 12 && isBarcodeData(stData.getBytes()))
				command = HexString.hexToBuffer("8AC491" + HexString.stringToHex(stData) + "04");
			else
				return retVal;

			if (help)
				Log.d(LOG_TAG, "Barcode print 4 command :\n" + HexString.bufferToHex(command));
		} else if (bBarcodeType == BARCODE_EAN_13_STANDARD) {
			if (!isDigitsUpTo(stData, 12)) // max 12 digits for this type
				return retVal;

			command = HexString.hexToBuffer("8AC494" + HexString.stringToHex(stData) + "04");

			if (help)
				Log.d(LOG_TAG, "Barcode print 5 command :\n" + HexString.bufferToHex(command));
		}

		try {
			// The timeout starts before the write, so the 500 ms pause below counts toward
			// timeoutMs.
			startTimeout();
			os.flush();
			os.write(command);

			// give the printer time to respond to the print command
			SystemClock.sleep(500);

			// Locking the stream keeps this wait and read from interleaving with JunkReader, which
			// takes the same lock when is is the shared inStream.
			synchronized (is) {
				// The loop spins without sleeping until a byte is available or the timeout task
				// sets timedOut.
				while (true) {
					if (timedOut) {
						returnCode = NO_RESPONSE;
						cancelTimeout();
						return NO_RESPONSE;
					}

					if (is.available() > 0) {
						cancelTimeout();
						break;
					}
				}

				// Only the first reply byte is read; any further bytes stay in the stream for the
				// next junk drain.
				is.read(respBuf);
			}

			if (help)
				Log.d(LOG_TAG, "barcode print success" + HexString.bufferToHex(respBuf));

		} catch (IOException e) {
			if (help)
				Log.d(LOG_TAG, "Exception Generated...!");

			e.printStackTrace();
		}

		return statusToCode(respBuf[0]);

	}

	/**
	 * Prints the queue iNumberOfCopies times through printAll, pausing 100 ms before each copy
	 * when there is more than one, and stops at the first failure. It also adopts os and is as the
	 * instance streams, so later calls use them too. A count of 0 or less still prints once,
	 * through the else branch.
	 */
	private int printNCopies(OutputStream os, InputStream is, int iNumberOfCopies) {
		int i;
		int iRet = 0;
		resetPending = true;
		printIndex = 0;
		cachedBuffer = null;// Reset cache
		outStream = os;
		inStream = is;
		if (iNumberOfCopies > 1) {
			if (help)
				Log.d(LOG_TAG, "no of prints first " + iNumberOfCopies);
			for (i = 0; i < iNumberOfCopies; i++) {
				resetPending = true;
				printIndex = 0;
				SystemClock.sleep(100);
				iRet = printAll();
				if (iRet != SUCCESS) {
					break;
				}
			}
		} else
			iRet = printAll();

		if (help)
			Log.d(LOG_TAG, "Loop continious : " + iRet);

		return iRet;
	}

	/**
	 * Reads and checks the BMP header, which leaves is at the first pixel byte, then drains stale
	 * printer input and prints. The order matters because printBitmap reads pixels from the
	 * current stream position. A rejected header closes the stream and returns BMP_FILE_ERROR.
	 */
	private int printBitmapStream(OutputStream os, InputStream is, boolean toDither) {
		int retVal;

		if (readBmpHeader(null, is) == false) {
			try { is.close(); } catch (Exception e) { }
			return BMP_FILE_ERROR;
		}

		flushJunkData();
		retVal = printBitmap(null, os, is, toDither);
		if (help)
			Log.d(LOG_TAG, "value reg" + retVal);
		return retVal;
	}

	/**
	 * Sends precomputed bitmap packets one by one, waits up to timeoutMs for each reply, and stops
	 * after the first reply whose first byte is not 0x80. The result maps the first byte of the
	 * last reply, so an empty array leaves it at 0 and gives FAILURE. A timeout returns
	 * NO_RESPONSE and also stores it in returnCode; an IOException returns FAILURE.
	 */
	private int sendPackets(OutputStream os, InputStream is, byte bData[][])
    {
	    int i;
		int retVal = NO_RESPONSE;
		byte[] respBuf = new byte[10];
		int avail = 0;

		if ((is == null) || (os == null) || (bData == null)) { return PARAM_ERROR; }

		try {
			for (i = 0; i < bData.length; i++) {
				timedOut = false;

				os.flush();
				startTimeout();
				os.write(bData[i]);

				if (help)
					Log.d(LOG_TAG, "Packet Command " + i + " : " + HexString.bufferToHex(bData[i]));

				// wait for the printer response
				synchronized (is) {
					while (true) {
						if (timedOut) {
							returnCode = NO_RESPONSE;
							cancelTimeout();
							return NO_RESPONSE;
						}

						avail = is.available();
						if (avail > 0) {
							cancelTimeout();
							break;
						}
					}

					// After the first byte arrives, a 100 ms pause lets the rest of the reply come
					// in before up to ten bytes are read at once.
					SystemClock.sleep(100);

					avail = is.read(respBuf);
				}

				if (help)
					Log.d(LOG_TAG, "Packet Resp " + i + " : " + HexString.bufferToHex(respBuf, 0, avail));

				// if the return code is a failure then break and do not print
				// any more packets
				if (respBuf[0] != (byte) 0x80) {
					break;
				}
			}

			if (help)
				Log.d(LOG_TAG, "Logo Print Last" + HexString.bufferToHex(respBuf));
		} catch (IOException e) {
			if (help)
				Log.d(LOG_TAG, "Exception Generated...!");
			e.printStackTrace();
			return FAILURE;
		}

		retVal = statusToCode(respBuf[0]);
		return retVal;
	}

	/**
	 * Sends one bitmap packet on os but waits for and reads the reply on the inStream field, not
	 * on a passed stream. Up to ten reply bytes are read and the first one is mapped. A timeout
	 * gives NO_RESPONSE, and an IOException leaves respBuf[0] at 0, which maps to FAILURE.
	 */
	private int sendPacket(OutputStream os, byte[] packet) {

		int avail = 0;
		byte[] respBuf = new byte[10];

		timedOut = false;

		try {
			os.flush();
			startTimeout();
			os.write(packet); // send the command data present in the buffer

			if (help)
				Log.d(LOG_TAG, " sendPrinterPackets success option" + HexString.bufferToHex(packet));

			SystemClock.sleep(5);

			synchronized (inStream) {
				while (true) {
					if (timedOut) {
						cancelTimeout();
						return NO_RESPONSE;
					}
					avail = inStream.available();

					if (avail > 0) {
						cancelTimeout();
						break;
					}
				}
				inStream.read(respBuf);
			}

			if (help)
				Log.d(LOG_TAG, "SendPrinterPackets Success" + HexString.bufferToHex(respBuf));

		} catch (IOException e) {
			e.printStackTrace();
		}

		return statusToCode(respBuf[0]);
	}

	/**
	 * Prints a bitmap file named by path using plain thresholding. The steps are the license
	 * check, a stream refresh, the device check, then printBitmapStream with dithering off. A file
	 * that cannot be opened gives BMP_FILE_ERROR, and null streams give FAILURE.
	 */
	private int printFile(String sFileName) {
		int retVal;

		if (!setup.isLicensed()) {
			return DEMO_VERSION;
		}

		if (setup.isStreamChanged() && setup.hasValidStreams()) {
			reinitStreams();
		}

		retVal = checkDevice();
		if (retVal == SUCCESS) {
			if (inStream != null && outStream != null) {
				InputStream isTemp = null;
				try {

					File fBmpFile = new File(sFileName);
					isTemp = new FileInputStream(fBmpFile);

				} catch (Exception e) {
					e.printStackTrace();
					return BMP_FILE_ERROR;
				}

				retVal = printBitmapStream(outStream, isTemp, false);
			}

			else
				retVal = FAILURE;
		}
		return retVal;
	}

	// HELPER FUNCTIONS ......!

	private int readShort(byte[] buf, int off, boolean isLittleEndian) {
		// Reads two bytes as an unsigned number by way of hex text. With isLittleEndian false the
		// two bytes are swapped first, which is how the little-endian BMP fields are read: the
		// signature bytes 0x42 0x4D become the text 4D42, that is 0x4D42.
		byte readBuf[] = new byte[2];

		if (isLittleEndian == true) {
			readBuf[0] = buf[off];
			readBuf[1] = buf[off + 1];
		}

		else {
			readBuf[0] = buf[(off + 2) - 1];
			readBuf[1] = buf[(off + 2) - 2];
		}

		return (Integer.parseInt(HexString.bufferToHex(readBuf), 16));
	}

	// Generate the Checksum bit for Packets ......!
	private int xorChecksum(int hdrData[], int d)
    {
	    // XOR of the first d entries; with d equal to 0 the result is 0.
	    int i;
		int rv = 0;
		for (i = 0; i < d; i++) {
			rv = rv ^ hdrData[i];
		}
		return rv;
	}

	/**
	 * Run-length encodes the 48-byte rows of bmpBitmap and gathers the encoded rows into packets
	 * of at most MAX_PACKET_SIZE data bytes. Each packet is sent through sendPacket in the
	 * iteration that closes it. Rows are taken from index bmpHeight - 1 down to 0. The return
	 * value is the first non-SUCCESS send status, or else the status of the final packet.
	 */
	private int sendEncodedLines(int bmpBitmap[], OutputStream os)
    {
	    int retval = FAILURE;
		int iFirstRet = SUCCESS;
		int bLen;
		int i;
		int ln;
		int j;
		// Packet header: three fixed bytes, then the data length, which is stored in hdrData[3]
		// each time a packet is closed.
		int hdrData[] = new int[4];
		hdrData[0] = 0x8A;
		hdrData[1] = 0xC6;
		hdrData[2] = 0x94;
		int trailerData[] = new int[2];
		// A row is at most 48 bytes, because only 384-dot-wide bitmaps reach this method.
		int iRowBytes[] = new int[48];

		int iLiteralBytes[] = new int[48];

		// Encoded row buffers. Index 0 holds how many consecutive identical rows the encoding
		// stands for, and the tokens follow from index 1.
		int iPrevLine[] = new int[290];
		int iCurrLine[] = new int[290];
		int iLineLen = 0;
		int iPrevLen = 0;

		int dataIx = 0;
		// Data bytes of the packet being built; dataIx is how many are filled.
		int iPacketData[] = new int[440];
		int iCheckSumE = 0;

		int iLiteralLength = 0;
		int iWhiteRunLength = 0;
		int iBlackRunLength = 0;
		// Per-row token state: iLiteralBytes and iLiteralLength hold bytes waiting for a '$'
		// literal, iWhiteRunLength counts pending 0x00 bytes, and iBlackRunLength counts pending
		// 0xFF bytes.
		int iPrevByteKind = 0; // 0 none yet, 1 white (0x00), 2 black (0xFF), 3 any other byte

		// Row tokens: '$' n followed by n literal bytes, '@' n for n bytes of 0xFF, '^' n for n
		// bytes of 0x00, and 0x25 to end the row. Runs of three or more 0x00 or 0xFF bytes become
		// run tokens, while shorter runs are folded into the literal. An all-zero row encodes as
		// 5E 30 25 after the count byte, that is, 48 zero bytes.
		for (ln = bmpHeight - 1; ln >= 0; ln--)
		{
			byte[] packet1 = null;
			byte[] packet2 = null;
			byte packet3[] = null;
			byte packet4[] = null;

			for (i = 0; i < (bmpWidth / 8); i++) {
				iRowBytes[i] = bmpBitmap[((bmpWidth / 8) * ln) + i];
			}

			iLiteralLength = 0;
			iWhiteRunLength = 0;
			iBlackRunLength = 0;
			iLineLen = 1; // index 0 is reserved for the repeat count
			iPrevByteKind = 0;

			// Worked example: a row holding 0x12 followed by 47 zero bytes. The fourth byte
			// flushes the literal as 24 01 12; the run then grows to 47 and is written at the end
			// as 5E 2F, so the row becomes 24 01 12 5E 2F 25.
			for (i = 0; i < (bmpWidth / 8); i++) {
				if (iRowBytes[i] == 0) {

					if (iPrevByteKind == 0)
					{
						iLiteralLength = 0;
						iWhiteRunLength = 1;
						iBlackRunLength = 0;
					}

					else if (iPrevByteKind == 1) {
						// With a literal pending, a third consecutive 0x00 writes the literal out
						// now; the three zeros then carry on as a run.
						if (iLiteralLength != 0 && iWhiteRunLength == 2) {
							iWhiteRunLength++;
							iCurrLine[iLineLen++] = 0x24; // $
							iCurrLine[iLineLen++] = iLiteralLength;

							// Copy data into current line buffer
							for (j = 0; j < iLiteralLength; j++) {
								iCurrLine[iLineLen++] = iLiteralBytes[j];
							}
							iLiteralLength = 0;
							iBlackRunLength = 0;
						}

						else {
							iWhiteRunLength++;
						}
					}

					else if (iPrevByteKind == 2) {
						// A 0xFF run ends at this 0x00. With a literal pending, a run longer than
						// three is written as the literal plus an '@' token; otherwise the 0xFF
						// bytes join the literal.
						if (iLiteralLength != 0) {
							if (iBlackRunLength > 3)
							{
								iCurrLine[iLineLen++] = 0x24; // $
								iCurrLine[iLineLen++] = iLiteralLength;

								// Copy data into current line buffer
								for (j = 0; j < iLiteralLength; j++) {
									iCurrLine[iLineLen++] = iLiteralBytes[j];
								}
								iLiteralLength = 0;
								iCurrLine[iLineLen++] = 0x40; // @
								iCurrLine[iLineLen++] = iBlackRunLength;
								iBlackRunLength = 0;

								iWhiteRunLength = 1;
							}

							else {
								for (j = 0; j < iBlackRunLength; j++) {
									iLiteralBytes[iLiteralLength + j] = 0xFF;
								}
								iLiteralLength += iBlackRunLength;
								iBlackRunLength = 0;

								iWhiteRunLength = 1;
							}
						}

						else {
							// With no literal pending, a run of one or two 0xFF bytes starts a new
							// literal, and a run of three or more becomes an '@' token.
							if (iBlackRunLength < 3) {
								iWhiteRunLength = 1;
								iLiteralBytes[0] = 0xFF;
								iLiteralBytes[1] = 0xFF;
								iLiteralLength = iBlackRunLength;
								iBlackRunLength = 0;
							}

							else {
								iCurrLine[iLineLen++] = 0x40;
								iCurrLine[iLineLen++] = iBlackRunLength;
								iWhiteRunLength = 1;
								iBlackRunLength = 0;
							}

						}
					}

					else {
						iWhiteRunLength = 1;
					}

					iPrevByteKind = 1;
				}

				else if (iRowBytes[i] == 0xFF) {
					if (iPrevByteKind == 0) {
						iBlackRunLength = 1;
						iLiteralLength = 0;
						iWhiteRunLength = 0;
					}

					else if (iPrevByteKind == 2) {
						// Mirror of the zero case: with a literal pending, a third consecutive
						// 0xFF writes the literal out, and the three 0xFF bytes carry on as a run.
						if (iLiteralLength != 0 && iBlackRunLength == 2) {
							iBlackRunLength++;
							iCurrLine[iLineLen++] = 0x24; // $
							iCurrLine[iLineLen++] = iLiteralLength;

							// Copy data into current line buffer
							for (j = 0; j < iLiteralLength; j++) {
								iCurrLine[iLineLen++] = iLiteralBytes[j];
							}
							iLiteralLength = 0;
							iWhiteRunLength = 0;
						}

						else {
							iBlackRunLength = iBlackRunLength + 1;
						}
					}

					else if (iPrevByteKind == 1) {
						// A 0x00 run ends at this 0xFF. With a literal pending, a run longer than
						// three is written as the literal plus a '^' token; otherwise the zeros
						// join the literal.
						if (iLiteralLength != 0) {
							if (iWhiteRunLength > 3)
							{
								iCurrLine[iLineLen++] = 0x24; // $
								iCurrLine[iLineLen++] = iLiteralLength;

								// Copy data into current line buffer
								for (j = 0; j < iLiteralLength; j++) {
									iCurrLine[iLineLen++] = iLiteralBytes[j];
								}
								iLiteralLength = 0;
								iCurrLine[iLineLen++] = 0x5E; // ^
								iCurrLine[iLineLen++] = iWhiteRunLength;
								iWhiteRunLength = 0;

								iBlackRunLength = 1;
							}

							else {
								for (j = 0; j < iWhiteRunLength; j++) {
									iLiteralBytes[iLiteralLength + j] = 0x00;
								}
								iLiteralLength += iWhiteRunLength;
								iWhiteRunLength = 0;

								iBlackRunLength = 1;
							}
						}

						else {
							// With no literal pending, one or two zeros start a new literal, and
							// three or more become a '^' token.
							if (iWhiteRunLength < 3) {
								iBlackRunLength = 1;
								iLiteralBytes[0] = 0x00;
								iLiteralBytes[1] = 0x00;
								iLiteralLength = iWhiteRunLength;
								iWhiteRunLength = 0;
							}

							else {
								iCurrLine[iLineLen++] = 0x5E;
								iCurrLine[iLineLen++] = iWhiteRunLength;
								iBlackRunLength = 1;
								iWhiteRunLength = 0;
							}
						}

					}

					else {
						iBlackRunLength = 1;
					}

					iPrevByteKind = 2;
				}

				else {
					// A byte that is neither 0x00 nor 0xFF always goes into the literal. A short
					// run just before it is absorbed into the literal, and a long run is first
					// written as its own token.
					if (iPrevByteKind == 0) {
						iLiteralLength = 1;
						iBlackRunLength = 0;
						iWhiteRunLength = 0;
						iLiteralBytes[0] = iRowBytes[i];
					}

					else if (iPrevByteKind == 1) {
						// With no literal pending, one or two zeros become leading literal bytes,
						// and three or more are written as a '^' token before the new literal
						// starts.
						if (iLiteralLength == 0) {
							if (iWhiteRunLength < 3) {
								iLiteralBytes[0] = 0x00;
								if (iWhiteRunLength == 2) {
									iLiteralBytes[1] = 0x00;
									iLiteralBytes[2] = iRowBytes[i];
									iLiteralLength = 3;
								}

								else {
									iLiteralBytes[1] = iRowBytes[i];
									iLiteralLength = 2;
								}
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
							}

							else {
								iCurrLine[iLineLen++] = 0x5E;
								iCurrLine[iLineLen++] = iWhiteRunLength;
								iLiteralBytes[0] = iRowBytes[i];
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
								iLiteralLength = 1;
							}
						}

						else {
							// With a literal pending, a zero run of more than three ends the
							// literal and is written as '^'; one or two zeros are added to the
							// literal together with this byte.
							if (iWhiteRunLength > 3) {
								iCurrLine[iLineLen++] = 0x24; // $
								iCurrLine[iLineLen++] = iLiteralLength;

								// Copy data into current line buffer
								for (j = 0; j < iLiteralLength; j++) {
									iCurrLine[iLineLen++] = iLiteralBytes[j];
								}
								iCurrLine[iLineLen++] = 0x5E; // ^
								iCurrLine[iLineLen++] = iWhiteRunLength;

								iLiteralBytes[0] = iRowBytes[i];
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
								iLiteralLength = 1;
							}

							else {
								iLiteralBytes[iLiteralLength++] = 0;
								if (iWhiteRunLength == 2) {
									iLiteralBytes[iLiteralLength++] = 0;
								}
								iLiteralBytes[iLiteralLength++] = iRowBytes[i];
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
							}
						}
					}

					else if (iPrevByteKind == 2) {
						// Same rule as for zeros, applied to a preceding run of 0xFF bytes and the
						// '@' token.
						if (iLiteralLength == 0) {
							if (iBlackRunLength < 3) {
								iLiteralBytes[0] = 0xFF;
								if (iBlackRunLength == 2) {
									iLiteralBytes[1] = 0xFF;
									iLiteralBytes[2] = iRowBytes[i];
									iLiteralLength = 3;
								}

								else {
									iLiteralBytes[1] = iRowBytes[i];
									iLiteralLength = 2;
								}
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
							}

							else {
								iCurrLine[iLineLen++] = 0x40;
								iCurrLine[iLineLen++] = iBlackRunLength;
								iLiteralBytes[0] = iRowBytes[i];
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
								iLiteralLength = 1;
							}
						}

						else {
							if (iBlackRunLength > 3) {
								iCurrLine[iLineLen++] = 0x24; // $
								iCurrLine[iLineLen++] = iLiteralLength;

								// Copy data into current line buffer
								for (j = 0; j < iLiteralLength; j++) {
									iCurrLine[iLineLen++] = iLiteralBytes[j];
								}
								iCurrLine[iLineLen++] = 0x40; // @
								iCurrLine[iLineLen++] = iBlackRunLength;

								iLiteralBytes[0] = iRowBytes[i];
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
								iLiteralLength = 1;
							}

							else {
								iLiteralBytes[iLiteralLength++] = 0xFF;
								if (iBlackRunLength == 2) {
									iLiteralBytes[iLiteralLength++] = 0xFF;
								}
								iLiteralBytes[iLiteralLength++] = iRowBytes[i];
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
							}
						}
					}

					else if (iPrevByteKind == 3) {
						iLiteralBytes[iLiteralLength++] = iRowBytes[i];
						iWhiteRunLength = 0;
						iBlackRunLength = 0;
					}

					iPrevByteKind = 3;
				}
			}

			// End of row, where everything pending is written out. A trailing run of three or more
			// becomes its own token; a shorter run is appended to the literal, and the literal's
			// length byte includes those extra bytes.
			if (iPrevByteKind == 1) {
				if (iLiteralLength != 0) {
					if (iWhiteRunLength > 2) {
						iCurrLine[iLineLen++] = 0x24; // $
						iCurrLine[iLineLen++] = iLiteralLength;

						// Copy data into current line buffer
						for (j = 0; j < iLiteralLength; j++) {
							iCurrLine[iLineLen++] = iLiteralBytes[j];
						}
						iCurrLine[iLineLen++] = 0x5E; // ^
						iCurrLine[iLineLen++] = iWhiteRunLength;
					}

					else {
						iCurrLine[iLineLen++] = 0x24; // $
						iCurrLine[iLineLen++] = iLiteralLength + iWhiteRunLength;

						// Copy data into current line buffer
						for (j = 0; j < iLiteralLength; j++) {
							iCurrLine[iLineLen++] = iLiteralBytes[j];
						}
						iCurrLine[iLineLen++] = 0x00;
						if (iWhiteRunLength == 2) {
							iCurrLine[iLineLen++] = 0x00;
						}
					}
				}

				else {
					if (iWhiteRunLength > 2) {
						iCurrLine[iLineLen++] = 0x5E; // ^
						iCurrLine[iLineLen++] = iWhiteRunLength;
					}
					else {
						iCurrLine[iLineLen++] = 0x24; // $
						iCurrLine[iLineLen++] = iWhiteRunLength;
						iCurrLine[iLineLen++] = 0x00;
						if (iWhiteRunLength == 2) {
							iCurrLine[iLineLen++] = 0x00;
						}
					}
				}
			}

			else if (iPrevByteKind == 2) {
				if (iLiteralLength != 0) {
					if (iBlackRunLength > 2) {
						iCurrLine[iLineLen++] = 0x24; // $
						iCurrLine[iLineLen++] = iLiteralLength;

						// Copy data into current line buffer
						for (j = 0; j < iLiteralLength; j++) {
							iCurrLine[iLineLen++] = iLiteralBytes[j];
						}
						iCurrLine[iLineLen++] = 0x40; // @
						iCurrLine[iLineLen++] = iBlackRunLength;
					}

					else {
						iCurrLine[iLineLen++] = 0x24; // $
						iCurrLine[iLineLen++] = iLiteralLength + iBlackRunLength;

						// Copy data into current line buffer
						for (j = 0; j < iLiteralLength; j++) {
							iCurrLine[iLineLen++] = iLiteralBytes[j];
						}
						iCurrLine[iLineLen++] = 0xFF;
						if (iBlackRunLength == 2) {
							iCurrLine[iLineLen++] = 0xFF;
						}
					}
				}

				else {
					if (iBlackRunLength > 2) {
						iCurrLine[iLineLen++] = 0x40; // @
						iCurrLine[iLineLen++] = iBlackRunLength;
					}
					else {
						iCurrLine[iLineLen++] = 0x24; // $
						iCurrLine[iLineLen++] = iBlackRunLength;
						iCurrLine[iLineLen++] = 0xFF;
						if (iBlackRunLength == 2) {
							iCurrLine[iLineLen++] = 0xFF;
						}
					}
				}
			}

			else {
				// The row ended on a literal byte, so the pending literal is written as it is.
				iCurrLine[iLineLen++] = 0x24; // $
				iCurrLine[iLineLen++] = iLiteralLength;

				// Copy data into current line buffer
				for (j = 0; j < iLiteralLength; j++) {
					iCurrLine[iLineLen++] = iLiteralBytes[j];
				}
			}

			// 0x25 closes the encoded row; iLineLen now counts the count byte, the tokens and this
			// terminator.
			iCurrLine[iLineLen++] = 0x25;

			int iIsSame = 0;
			// Rows are compared from index 1, skipping the count byte; only an identical encoding
			// of the same length counts as a repeat.
			iIsSame = (iPrevLen == iLineLen) ? 1 : 0;

			if (iIsSame == 1) {
				int iTemp;

				for (iTemp = 1; iTemp < iLineLen; iTemp++) {
					if (iPrevLine[iTemp] != iCurrLine[iTemp]) {
						iIsSame = 0;
						break;
					}
				}
			}

			// A changed row first commits the previous row, together with its count, to the
			// packet. If that would push the packet past MAX_PACKET_SIZE, the packet built so far
			// is closed and sent in this iteration, and the previous row starts the next packet.
			if (iIsSame == 0) {

				if (iPrevLen != 0) {

					if ((dataIx + iPrevLen) > MAX_PACKET_SIZE) {
						hdrData[3] = dataIx;
						retval = FAILURE;

						try {

							packet1 = new byte[hdrData.length];
							for (int i1 = 0; i1 < hdrData.length; i1++) {
								packet1[i1] = (byte) hdrData[i1];
							}

							if (help) {
								String strMsg = ">> Packet Info : " + String.format(" dataInx: %d %X, hdrData[3]: %d %X ",
										dataIx, dataIx, hdrData[3], hdrData[3]) + "\n>> packet4: "
										+ HexString.bufferToHex(packet1);

								Log.e(LOG_TAG, strMsg);
							}
							// Checksum: the XOR of the data bytes, further XORed with 0xD, the
							// data length and PACKET_END.
							iCheckSumE = xorChecksum(iPacketData, dataIx) ^ 0xD ^ dataIx ^ PACKET_END;
							packet2 = new byte[dataIx];
							for (int i1 = 0; i1 < dataIx; i1++) {
								packet2[i1] = (byte) iPacketData[i1];
							}

							trailerData[0] = PACKET_END;
							trailerData[1] = iCheckSumE;

							packet3 = new byte[2];
							for (int i1 = 0; i1 < 2; i1++) {
								packet3[i1] = (byte) trailerData[i1];
							}
						} catch (Exception excep) {
							return retval;
						}

						dataIx = 0;

					}

					System.arraycopy(iPrevLine, 0, iPacketData, dataIx, iPrevLen);
					dataIx = dataIx + iPrevLen;
				}

				// The current row becomes the pending row, with count 1.
				for (j = 0; j < iLineLen; j++) {
					iPrevLine[j] = iCurrLine[j];
				}

				iPrevLine[0] = 0x01;
			}

			else {
				// For an identical row the count rises until it has reached 0x3C, that is 60. The
				// pending row is then committed with count 60 and its count restarts at 1. For 61
				// identical rows, the 61st commits a count of 60 and leaves 1 pending.
				if (iPrevLine[0] >= 0x3C) {

					if ((dataIx + iLineLen) > MAX_PACKET_SIZE) {
						hdrData[3] = dataIx;
						retval = FAILURE;

						try {
							packet1 = new byte[hdrData.length];
							for (int i2 = 0; i2 < hdrData.length; i2++) {

								packet1[i2] = (byte) hdrData[i2];
							}

							if (help) {

								Log.e(LOG_TAG, ">> iBmpPacketMaxSize : " + MAX_PACKET_SIZE);
								String strMsg = ">> Packet Info : " + String.format(" dataInx: %d %X, hdrData[3]: %d %X ",
										dataIx, dataIx, hdrData[3], hdrData[3]) + "\n>> packet4: "
										+ HexString.bufferToHex(packet4);

								Log.e(LOG_TAG, strMsg);
							}
							iCheckSumE = xorChecksum(iPacketData, dataIx) ^ 0xD ^ dataIx ^ PACKET_END;
							packet3 = new byte[dataIx];
							for (int i2 = 0; i2 < dataIx; i2++) {
								packet3[i2] = (byte) iPacketData[i2];
							}

							trailerData[0] = PACKET_END;
							trailerData[1] = iCheckSumE;

							packet4 = new byte[2];
							for (int i2 = 0; i2 < 2; i2++) {
								packet4[i2] = (byte) trailerData[i2];
							}
						} catch (Exception excep) {
							return retval;
						}

						dataIx = 0;

					}

					System.arraycopy(iPrevLine, 0, iPacketData, dataIx, iLineLen);
					dataIx = dataIx + iLineLen;

					iPrevLine[0] = 0x00;

				}

				iPrevLine[0]++;
			}

			if (help) {
				byte[] packet5 = new byte[iLineLen];
				for (int i2 = 0; i2 < iLineLen; i2++) {
					packet5[i2] = (byte) iCurrLine[i2];
				}
				Log.d(LOG_TAG, "CurrLine " + String.format("<%4d>", ln + 1) + " : " + HexString.bufferToHex(packet5));
			}

			// Packet pieces closed in this iteration are concatenated in header, data, trailer
			// order. When no packet was closed, bLen stays 0 and nothing is sent.
			bLen = 0;
			if (packet1 != null && packet1.length > 0)
				bLen += packet1.length;
			if (packet2 != null && packet2.length > 0)
				bLen += packet2.length;
			if (packet3 != null && packet3.length > 0)
				bLen += packet3.length;
			if (packet4 != null && packet4.length > 0)
				bLen += packet4.length;

			byte[] buffer = new byte[bLen];

			bLen = 0;

			if (packet1 != null && packet1.length > 0) {
				System.arraycopy(packet1, 0, buffer, bLen, packet1.length);
				bLen += packet1.length;
			}

			if (packet2 != null && packet2.length > 0) {
				System.arraycopy(packet2, 0, buffer, bLen, packet2.length);
				bLen += packet2.length;
			}

			if (packet3 != null && packet3.length > 0) {
				System.arraycopy(packet3, 0, buffer, bLen, packet3.length);
				bLen += packet3.length;
			}

			if (packet4 != null && packet4.length > 0) {
				System.arraycopy(packet4, 0, buffer, bLen, packet4.length);
				bLen += packet4.length;
			}

			if (buffer != null && buffer.length > 0) {
				byte[] bufferTemp = new byte[buffer.length - 1];
				System.arraycopy(buffer, 0, bufferTemp, 0, buffer.length - 1);
				retval = sendPacket(os, bufferTemp); // send the command data
														// present in the buffer

				if (retval != SUCCESS) { return retval; }

			}
			// iPrevLen always describes the row now held in iPrevLine.
			iPrevLen = iLineLen;
		}

		// After the last row one row is still pending. If it fits, it joins the open packet and a
		// single final packet is sent. Otherwise the open packet goes first, and the pending row
		// follows in a packet of its own, sent only if the first one succeeded.
		if (dataIx + iPrevLen <= MAX_PACKET_SIZE) {
			if (help)
				Log.e(LOG_TAG, ">>>>>>>>>>>>>> Old Way......");

			System.arraycopy(iPrevLine, 0, iPacketData, dataIx, iPrevLen);

			dataIx += iPrevLen;
			hdrData[3] = dataIx;
			retval = FAILURE;

			byte[] packet1 = null;
			byte[] packet2 = null;
			byte[] packet3 = null;

			try {
				packet1 = new byte[hdrData.length];

				for (i = 0; i < hdrData.length; i++) {
					packet1[i] = (byte) hdrData[i];
				}

				if (help) {

					String strMsg = String.format("LastOne old_Ln: %d, dataInx: %d %X, hdrData[3]: %d %X ", iPrevLen, dataIx, dataIx, hdrData[3], hdrData[3]) + "\n>> packet4: " + HexString.bufferToHex(packet1);

					Log.e(LOG_TAG, ">> Packet Info : " + strMsg);

				}

				iCheckSumE = xorChecksum(iPacketData, dataIx) ^ 0xD ^ dataIx ^ PACKET_END;
				packet2 = new byte[dataIx];

				for (i = 0; i < dataIx; i++) {
					packet2[i] = (byte) iPacketData[i];
				}

				trailerData[0] = PACKET_END;
				trailerData[1] = iCheckSumE;
				packet3 = new byte[2];
				for (i = 0; i < 2; i++) {
					packet3[i] = (byte) trailerData[i];
				}
			} catch (Exception excep) {
				return retval;
			}
			bLen = 0;
			if (packet1 != null && packet1.length > 0)
				bLen += packet1.length;
			if (packet2 != null && packet2.length > 0)
				bLen += packet2.length;
			if (packet3 != null && packet3.length > 0)
				bLen += packet3.length;

			byte[] buffer1 = new byte[bLen];

			bLen = 0;

			if (packet1 != null && packet1.length > 0) {
				System.arraycopy(packet1, 0, buffer1, bLen, packet1.length);
				bLen += packet1.length;
			}

			if (packet2 != null && packet2.length > 0) {
				System.arraycopy(packet2, 0, buffer1, bLen, packet2.length);
				bLen += packet2.length;
			}

			if (packet3 != null && packet3.length > 0) {
				System.arraycopy(packet3, 0, buffer1, bLen, packet3.length);

				bLen += packet3.length;
			}

			if (buffer1 != null && buffer1.length > 0) {
				byte[] bufferTemp = new byte[buffer1.length - 1];
				System.arraycopy(buffer1, 0, bufferTemp, 0, buffer1.length - 1);
				retval = sendPacket(os, bufferTemp); // send the command data
														// present in the buffer
				if (help)
					Log.d(LOG_TAG, "ret : " + retval);
			} else
				retval = SUCCESS;
		} else {
			hdrData[3] = dataIx;
			retval = FAILURE;

			byte[] packet1 = null;
			byte[] packet2 = null;
			byte[] packet3 = null;

			try {

				packet1 = new byte[hdrData.length];
				for (i = 0; i < hdrData.length; i++) {
					packet1[i] = (byte) hdrData[i];
				}

				if (help) {

					String strMsg = String.format("LastOne old_Ln: %d, dataInx: %d %X, hdrData[3]: %d %X ", iPrevLen, dataIx, dataIx, hdrData[3], hdrData[3]) + "\n>> packet4: " + HexString.bufferToHex(packet1);

					Log.e(LOG_TAG, ">> Packet Info : " + strMsg);

				}

				iCheckSumE = xorChecksum(iPacketData, dataIx) ^ 0xD ^ dataIx ^ PACKET_END;
				packet2 = new byte[dataIx];

				for (i = 0; i < dataIx; i++) {
					packet2[i] = (byte) iPacketData[i];
				}

				trailerData[0] = PACKET_END;
				trailerData[1] = iCheckSumE;
				packet3 = new byte[2];
				for (i = 0; i < 2; i++) {
					packet3[i] = (byte) trailerData[i];
				}
			} catch (Exception excep) {
				return retval;
			}

			bLen = 0;
			if (packet1 != null && packet1.length > 0)
				bLen += packet1.length;
			if (packet2 != null && packet2.length > 0)
				bLen += packet2.length;
			if (packet3 != null && packet3.length > 0)
				bLen += packet3.length;

			byte[] buffer1 = new byte[bLen];

			bLen = 0;

			if (packet1 != null && packet1.length > 0) {
				System.arraycopy(packet1, 0, buffer1, bLen, packet1.length);
				bLen += packet1.length;
			}

			if (packet2 != null && packet2.length > 0) {
				System.arraycopy(packet2, 0, buffer1, bLen, packet2.length);
				bLen += packet2.length;
			}

			if (packet3 != null && packet3.length > 0) {
				System.arraycopy(packet3, 0, buffer1, bLen, packet3.length);

				bLen += packet3.length;
			}

			if (buffer1 != null && buffer1.length > 0) {
				byte[] bufferTemp = new byte[buffer1.length - 1];
				System.arraycopy(buffer1, 0, bufferTemp, 0, buffer1.length - 1);
				iFirstRet = sendPacket(os, bufferTemp); // send the command data
														// present in the buffer

				if (help)
					Log.d(LOG_TAG, "ret : " + iFirstRet);

			}

			if (iFirstRet != SUCCESS) {
				retval = iFirstRet;
			} else {

				if (help) {
					Log.e(LOG_TAG, ">>>>>>>>>>>>>> NEW Way 2......");
				}

				// The second packet holds only the last pending row, so dataIx restarts at that
				// row's length.
				System.arraycopy(iPrevLine, 0, iPacketData, 0, iPrevLen);

				dataIx = iPrevLen;
				hdrData[3] = dataIx;

				try {

					packet1 = new byte[hdrData.length];
					for (i = 0; i < hdrData.length; i++) {
						packet1[i] = (byte) hdrData[i];
					}

					if (help) {
						String strMsg = String.format("LastOne old_Ln: %d, dataInx: %d %X, hdrData[3]: %d %X ", iPrevLen, dataIx, dataIx, hdrData[3], hdrData[3]) + "\n>> packet4: " + HexString.bufferToHex(packet1);

						Log.e(LOG_TAG, ">> Packet Info : " + strMsg);

					}

					iCheckSumE = xorChecksum(iPacketData, dataIx) ^ 0xD ^ dataIx ^ PACKET_END;
					packet2 = new byte[dataIx];

					for (i = 0; i < dataIx; i++) {
						packet2[i] = (byte) iPacketData[i];
					}

					trailerData[0] = PACKET_END;
					trailerData[1] = iCheckSumE;
					packet3 = new byte[2];
					for (i = 0; i < 2; i++) {
						packet3[i] = (byte) trailerData[i];
					}
				} catch (Exception excep) {
					return retval;
				}
				bLen = 0;
				if (packet1 != null && packet1.length > 0)
					bLen += packet1.length;
				if (packet2 != null && packet2.length > 0)
					bLen += packet2.length;
				if (packet3 != null && packet3.length > 0)
					bLen += packet3.length;

				byte[] buffer2 = new byte[bLen];

				bLen = 0;

				if (packet1 != null && packet1.length > 0) {
					System.arraycopy(packet1, 0, buffer2, bLen, packet1.length);
					bLen += packet1.length;
				}

				if (packet2 != null && packet2.length > 0) {
					System.arraycopy(packet2, 0, buffer2, bLen, packet2.length);
					bLen += packet2.length;
				}

				if (packet3 != null && packet3.length > 0) {
					System.arraycopy(packet3, 0, buffer2, bLen, packet3.length);

					bLen += packet3.length;
				}

				if (buffer2 != null && buffer2.length > 0) {
					byte[] bufferTemp = new byte[buffer2.length - 1];
					System.arraycopy(buffer2, 0, bufferTemp, 0, buffer2.length - 1);
					retval = sendPacket(os, bufferTemp); // send the command data
															// present in the buffer
					if (help)
						Log.d(LOG_TAG, "ret : " + retval);
				} else
					retval = iFirstRet;
			}
		}

		return retval;
	}

	/**
	 * Sends text or command frames in order. Each write follows a 50 ms pause and is followed by a
	 * wait of up to timeoutMs for a reply, and the first reply byte other than 0x80 stops the
	 * loop. An IOException skips to the next frame, leaving the previous reply in respBuf. The
	 * result is SUCCESS when the last reply began with 0x80, otherwise that byte as mapped by
	 * statusToCode, so an empty array gives FAILURE.
	 */
	private int sendCommands(byte packet[][])
    {
		int retval = SUCCESS;
		byte[] respBuf = new byte[10];
		int avail = 0;

		resetPending = true;

		for (int i = 0; i < packet.length; i++) {
			timedOut = false;

			try {
				outStream.flush();
				SystemClock.sleep(50);
				startTimeout();
				outStream.write(packet[i]);

				if (help)
					Log.e(LOG_TAG, ">>>>>>>> Command Sent : " + HexString.bufferToHex(packet[i]));

				SystemClock.sleep(5);

				synchronized (inStream) {
					while (true) {
						if (timedOut) {
							cancelTimeout();
							return NO_RESPONSE;
						}

						avail = inStream.available();
						if (avail > 0) {
							cancelTimeout();
							break;
						}
					}

					avail = inStream.read(respBuf);
				}
				if (help)
					Log.e(LOG_TAG, "<<<<<<<< Response Recd : " + HexString.bufferToHex(respBuf));

				if (respBuf[0] != (byte) 0x80) // if the return code is a failure
												// then break and do not print
												// any more packets
				{
					break;
				}

			} catch (IOException e) {
				if (help)
					Log.d(LOG_TAG, "exception in send data");
				e.printStackTrace();
				continue;
			}
		}

		if (respBuf[0] == (byte) 0x80) // if the return code is a success
		{
			if (help)
				Log.d(LOG_TAG, "Packet Print Success");

			resetPending = true;
		} else
			// for any other code to the code output corresponds
			retval = statusToCode(respBuf[0]);

		return retval;

	}

	/**
	 * Asks the printer for its serial number. It polls every 200 ms and waits 100 ms more after
	 * the first byte so the whole reply is read at once. It returns null when the reply times out,
	 * is shorter than three bytes, or the I/O throws, storing NO_RESPONSE or FAILURE in
	 * returnCode; success leaves returnCode unchanged.
	 */
	private String readSerialNumber(OutputStream os, InputStream is) {
		int avail = 0;
		String serialNumber = null;
		byte[] respBuf = new byte[30];

		// command bytes to read the serial number
		byte[] cmdData = new byte[] { FRAME_START, (byte) 0xCD, (byte) 0x99,
				PACKET_END }; // end byte

		if ((is == null) || (os == null)) {
			returnCode = FAILURE;
			return serialNumber;
		}

		try {
			timedOut = false;
			os.flush();
			startTimeout();
			SystemClock.sleep(200);
			os.write(cmdData); // send the command data present in the buffer

			SystemClock.sleep(50);

			synchronized (is) {
				while (true) {
					if (timedOut) {
						returnCode = NO_RESPONSE;
						cancelTimeout();
						return serialNumber;
					}

					SystemClock.sleep(200);
					avail = is.available();
					if (avail > 0) {
						cancelTimeout();
						SystemClock.sleep(100);
						avail = is.read(respBuf);
						break;
					}
				}
			}

			// The first three reply bytes are dropped. resp is avail long but only avail - 3 bytes
			// are copied into it, so three zero bytes trail the text, and trim removes them along
			// with any spaces. The serial is whatever follows the first ':', or the whole text
			// when there is no ':'; for example, xx:1234 gives 1234.
			if (avail >= 3) {
				byte[] resp = new byte[avail];

				// ignoring the first three bytes of the response; a shorter reply is a failure
				int ignoreOffset = 3;

				int bytesCopied = avail - ignoreOffset;
				System.arraycopy(respBuf, ignoreOffset, resp, 0, bytesCopied);
				String b = new String(resp);
				serialNumber = b.substring(b.indexOf(":") + 1).trim();
				if (help)
					Log.d(LOG_TAG, "Serial No : " + serialNumber);
			} else
				returnCode = FAILURE;

		} catch (IOException e) {
			if (help)
				Log.d(LOG_TAG, "Exception Generated...!");

			e.printStackTrace();
			returnCode = FAILURE;
		}

		return serialNumber;
	}

	/**
	 * Sends iNoLines blank large-font lines as separate frames through sendCommands and discards
	 * the result of the send.
	 */
	private void feedBlankLines(short iNoLines) {

		// Feeds the given number of blank lines unless feeding is disabled
		if (!feedDisabled) {
			byte packet[][] = blankPackets(iNoLines);
			sendCommands(packet);
			packet = null;
		}

	}

	/**
	 * Returns a new array one byte longer than bData2 with bData1 in front, used to put a font
	 * byte before a line.
	 */
	private static byte[] prependByte(byte bData1, byte bData2[]) {
		byte byNew[] = new byte[bData2.length + 1];
		byNew[0] = bData1;
		System.arraycopy(bData2, 0, byNew, 1, bData2.length);
		return byNew;
	}

	private static byte[] newFilledBytes(int len, byte byValue) {
		byte byResult[] = new byte[len];
		for (int i = 0; i < byResult.length; i++) {
			byResult[i] = byValue;
		}
		return byResult;
	}

	/**
	 * Wraps data as FRAME_START, FRAME_TYPE, the data, FRAME_END. Any exception, such as null
	 * data, is printed and null is returned.
	 */
	private byte[] frameBytes(byte byData[]) {
		byte tempBytes[] = null;
		try {
			ByteBuffer bBuffer = new ByteBuffer();
			bBuffer.appendByte(FRAME_START);
			bBuffer.appendByte(FRAME_TYPE);
			bBuffer.appendBytes(byData);
			bBuffer.appendByte(FRAME_END);
			tempBytes = bBuffer.getBuffer();
			bBuffer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempBytes;
	}

	/**
	 * Turns nine quantized levels, a 3 x 3 block given in row order, into three dot masks, one per
	 * row, using bits 23, 22 and 21 for the left, middle and right dots. A dot is set when its
	 * level is at or below its position's threshold, so lower, darker levels set more dots. Level
	 * 5 in every position sets the dots whose thresholds are 8, 7, 6, 5 and 9 and returns
	 * 0x400000, 0xC00000 and 0xA00000.
	 */
	private int[] ditherBlock(int p1,

			int p2,

			int p3,

			int p4,

			int p5,

			int p6,

			int p7,

			int p8,

			int p9) {

		int[] anyDitherColorLocal = new int[3];

		int iDitherColorIdx = 0;

		int ibDitheredColor1 = 0;

		int iDitherColorIdx1 = 0;

		int iDitherColorIdx2 = 0;

		// One threshold per block position; the nine values are 1 to 9, each used once, so level 0
		// sets all nine dots.
		int thresholds[] = { 1, 8, 4, 7, 6, 3, 5, 2, 9 };

		iDitherColorIdx = (p1 <= thresholds[0]) ? 0x1 : 0x0;

		iDitherColorIdx1 = (p2 <= thresholds[1]) ? 0x1 : 0x0;

		iDitherColorIdx2 = (p3 <= thresholds[2]) ? 0x1 : 0x0;

		ibDitheredColor1 = (iDitherColorIdx == 0x1) ? 0x800000 : 0;

		if (iDitherColorIdx1 == 0x1)

		{
			ibDitheredColor1 = ibDitheredColor1 | 0x400000;
		}

		ibDitheredColor1 = ibDitheredColor1
				| ((iDitherColorIdx2 == 0x1) ? 0x200000 : 0);

		anyDitherColorLocal[0] = ibDitheredColor1;

		iDitherColorIdx = (p4 <= thresholds[3]) ? 0x1 : 0x0;

		iDitherColorIdx1 = (p5 <= thresholds[4]) ? 0x1 : 0x0;

		iDitherColorIdx2 = (p6 <= thresholds[5]) ? 0x1 : 0x0;

		ibDitheredColor1 = (iDitherColorIdx == 0x1) ? 0x800000 : 0;

		if (iDitherColorIdx1 == 0x1)

		{
			ibDitheredColor1 = ibDitheredColor1 | 0x400000;
		}

		ibDitheredColor1 = ibDitheredColor1
				| ((iDitherColorIdx2 == 0x1) ? 0x200000 : 0);

		anyDitherColorLocal[1] = ibDitheredColor1;

		iDitherColorIdx = (p7 <= thresholds[6]) ? 0x1 : 0x0;

		iDitherColorIdx1 = (p8 <= thresholds[7]) ? 0x1 : 0x0;

		iDitherColorIdx2 = (p9 <= thresholds[8]) ? 0x1 : 0x0;

		ibDitheredColor1 = (iDitherColorIdx == 0x1) ? 0x800000 : 0;

		if (iDitherColorIdx1 == 0x1)

		{
			ibDitheredColor1 = ibDitheredColor1 | 0x400000;
		}

		ibDitheredColor1 = ibDitheredColor1
				| ((iDitherColorIdx2 == 0x1) ? 0x200000 : 0);

		anyDitherColorLocal[2] = ibDitheredColor1;

		return anyDitherColorLocal;

	}

	/**
	 * Cuts a string into iMaxLength-character pieces and pads the last piece with spaces to full
	 * width. An empty string gives one piece of iMaxLength spaces. 30 characters at width 24 give
	 * the first 24 characters, then the remaining 6 followed by 18 spaces.
	 */
	private static String[] splitFixedWidth(String sStringToSplit, int iMaxLength)
    {
	    String result[] = null;
		int startIx = 0;

		if (sStringToSplit.length() == 0) {
			result = new String[1];
			result[0] = "";
			for (int i = 0; i < iMaxLength; i++) {
				result[0] = result[0].concat(" ");
			}
			return result;
		}

		int size = (int) Math.ceil(sStringToSplit.length() / (double) iMaxLength);

		result = new String[size];

		int lastIx = result.length - 1;

		for (int i = 0; i < lastIx; i++) {
			result[i] = sStringToSplit.substring(startIx, startIx + iMaxLength);

			startIx += iMaxLength;
		}

		result[lastIx] = sStringToSplit.substring(startIx);

		// Padding is done on the encoded bytes: the piece is copied into a space-filled array of
		// iMaxLength bytes and turned back into a String.
		if (result[lastIx].length() != iMaxLength) {
			byte[] destStr = new byte[iMaxLength];
			byte[] source = result[lastIx].getBytes();
			int copyLength = source.length > iMaxLength ? iMaxLength : source.length;

			System.arraycopy(source, 0, destStr, 0, copyLength);
			for (int i = (iMaxLength - 1); i >= copyLength; i--) {
				destStr[i] = 0x20;
			}
			result[lastIx] = new String(destStr);
		}

		return result;
	}

	/**
	 * Splits on any of the delimiter characters. StringTokenizer drops empty tokens, so a,,b with
	 * delimiter ',' gives two entries.
	 */
	private static String[] tokenize(String input, String delimiter) {
		StringTokenizer t = new StringTokenizer(input, delimiter);
		ArrayList list = new ArrayList(input.length());

		while (t.hasMoreTokens()) {
			list.add(t.nextToken());
		}

		return (String[]) list.toArray(new String[0]);
	}

	/**
	 * Applies the same thresholding as printBitmap's non-dither path, but the rows are encoded
	 * into packets by encodeBitmapPackets instead of being sent. With the packets it sets
	 * returnCode to SUCCESS. A width other than 384 gives BMP_FILE_ERROR and any exception gives
	 * FAILURE, returning null in both cases. The header must already have been read from is.
	 */
	private byte[][] convertBitmapToPackets(File fBmpFile,
			InputStream is) {

		if (help) {
			Log.d(LOG_TAG, "convertAndPrintNew...");
		}

		int bmpBitmap[] = new int[4];
		byte[][] bmpPackets;

		try {
			int BMP_Bitmap[] = new int[(bmpWidth * bmpHeight) / 8];
			int iBytesPerPixel = (is24Bit) ? 3 : 4;

			if (bmpWidth == 384)
			{
				if (help) {
					Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2 >....!");
				}

				byte[] buf = new byte[8192];

				if (help) {
					Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2a >....!");
				}

				ByteBuffer bBuffer = new ByteBuffer();

				int i;
				while ((i = is.read(buf)) >= 0) {
					bBuffer.appendBytes(buf, i);
				}
				buf = bBuffer.getBuffer();

				if (help) {
					Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2b >....!");
				}

				int iTotalDots = bmpWidth * bmpHeight;

				int bmp_bitmap_cur_bit = 0x80;
				int bmp_bitmap_cur_byte = 0;
				int iBitmapIx = 0;

				int iIndT = 0;

				for (int iDither = 0; iDither < iTotalDots; iDither++) {
					bmpBitmap[0] = buf[iIndT + 0];
					bmpBitmap[1] = buf[iIndT + 1];
					bmpBitmap[2] = buf[iIndT + 2];
					iIndT += iBytesPerPixel;

					if (((bmpBitmap[0] ^ 0xFF) > 100)

							&& ((bmpBitmap[1] ^ 0xFF) > 100)

							&& ((bmpBitmap[2] ^ 0xFF) > 100)

					)

					{
						bmp_bitmap_cur_byte |= bmp_bitmap_cur_bit;
					}

					bmp_bitmap_cur_bit = (bmp_bitmap_cur_bit >> 1);

					if (bmp_bitmap_cur_bit == 0) {
						BMP_Bitmap[iBitmapIx++] = bmp_bitmap_cur_byte;
						bmp_bitmap_cur_byte = 0;
						bmp_bitmap_cur_bit = 0x80;
					}

				}

				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						if (help)
							Log.d(LOG_TAG, "Image Pack Exception in packet formation\n");
					}

				}
				buf = null;

				bmpPackets = encodeBitmapPackets(BMP_Bitmap);
			} else {

				if (help)
					Log.e(LOG_TAG, "File size not supported");

				is.close();

				returnCode = BMP_FILE_ERROR;

				return null;

			}

		} catch (Exception e) {
			e.printStackTrace();

			returnCode = FAILURE;
			return null;
		}

		returnCode = SUCCESS;
		return bmpPackets;
	}

	/**
	 * Builds the frames for one text item. The text is cut into 42- or 24-character pieces without
	 * padding or newline handling, each piece gets the font byte in front, and linesPerPacket
	 * pieces are joined into one frame. For example, 10 pieces at 4 per packet give frames of 4, 4
	 * and 2 pieces. The text must not be empty; iAddData ensures this for queued text.
	 */
	private byte[][] getPrintCommands(String stData, byte bFont, byte linesPerPacket, boolean smallFont) {
		byte[][] bytes;
		int i;

		if (help) {
			Log.e(LOG_TAG, ">>>getPrintCommands : \n" + HexString.bufferToHex(stData.getBytes()));
		}

		String[] splitString = null;

		if (smallFont) {
			splitString = splitString(stData, 42);
		} else {
			splitString = splitString(stData, 24);
		}

		bytes = new byte[splitString.length][];

		if (help)
			Log.e(LOG_TAG, "No of Lines :" + bytes.length);

		for (i = 0; i < bytes.length; i++) {
			bytes[i] = splitString[i].getBytes();
			if (help)
				Log.e(LOG_TAG, "<" + i + "> Line data :" + new String(bytes[i]));
		}

		byte[] fontData = newFilledBytes(bytes.length, bFont);

		for (i = 0; i < bytes.length; i++) {
			bytes[i] = prependByte(fontData[i], bytes[i]);
		}

		int iTotalCmds = bytes.length;
		int iChunkSize = linesPerPacket;

		int iDataIx = 0;
		// Frame count rounded up: 10 pieces at 4 per frame give 10 / 4 + 1 = 3.
		int totalCommands = (iTotalCmds % iChunkSize == 0) ? iTotalCmds / iChunkSize : (iTotalCmds / iChunkSize) + 1;

		byte[][] resultPrintCommands = new byte[totalCommands][];

		for (int iChunkIx = 0; iChunkIx < totalCommands; iChunkIx++) {
			// The last frame takes whatever pieces are left.
			if (iChunkIx == (totalCommands - 1)) {
				iChunkSize = (byte) (iTotalCmds - iDataIx);
			}

			ByteBuffer bBuffer = new ByteBuffer();

			for (i = 0; i < iChunkSize; i++) {
				bBuffer.appendBytes(bytes[iDataIx]);
				iDataIx++;
			}
			resultPrintCommands[iChunkIx] = frameBytesDirect(bBuffer.getBuffer());

			if (help)
				Log.d(LOG_TAG, "Packet : <" + iChunkIx + "> : " + HexString.bufferToHex(resultPrintCommands[iChunkIx]));

			bBuffer = null;

		}


		bytes = null;
		splitString = null;

		fontData = null;

		boolean reversed = isReversedFont(bFont);

		// For reversed fonts the frame order is reversed, so the last piece of text is sent first.
		if (reversed) {
			// reversed fonts print the packets in reverse order
			byte[][] packetsCopy = new byte[totalCommands][];
			int k = 0;
			int i2 = totalCommands - 1;
			while (k < totalCommands) {
				packetsCopy[i2] = resultPrintCommands[k];

				i2--;
				k++;
			}


			resultPrintCommands = packetsCopy;
			packetsCopy = null;
		}
		return resultPrintCommands;


	}

	/**
	 * Splits on '\n', keeping the final empty piece after a trailing newline, and turns each piece
	 * into a fixed-width row of 42 or 24 bytes.
	 */
	private static byte[][] splitLinesToCommands(String stData,
            boolean smallFont) {
	    int start = 0;
		Vector v = new Vector();
		int end;

		while ((end = stData.indexOf('\n', start)) != -1) {
			v.addElement(stData.substring(start, end));
			start = end + 1;
		}

		v.addElement(stData.substring(start, stData.length()));

		byte[][] bytes = null;

		if (smallFont) {
			bytes = vectorToBytes(v, (byte) 42);
		} else {
			bytes = vectorToBytes(v, (byte) 24);
		}

		v = null;

		return bytes;
	}

	/**
	 * Each row is cut to maxLen bytes or padded with spaces; with maxLen 24, the string AB becomes
	 * 'A', 'B' and 22 spaces.
	 */
	private static byte[][] vectorToBytes(Vector v, byte maxLen) {
	    int iMaxLength = maxLen;

		byte[][] bytes = new byte[v.size()][iMaxLength];

		for (int i = 0; i < bytes.length; i++) {
			byte[] tempBytes = ((String) v.elementAt(i)).getBytes();
			int copyLength = tempBytes.length > iMaxLength ? iMaxLength : tempBytes.length;
			System.arraycopy(tempBytes, 0, bytes[i], 0, copyLength);
			for (int j = (iMaxLength - 1); j >= copyLength; j--) {
				bytes[i][j] = 0x20;
			}
		}
		return bytes;
	}

	/**
	 * Builds the same packets that sendEncodedLines would send and returns them as a right-sized
	 * array for iBmpPrint(byte[][]). Each stored packet is byte for byte what sendEncodedLines
	 * passes to sendPacket. Row encoding, repeat counting and packet closing follow
	 * sendEncodedLines step for step.
	 */
	private byte[][] encodeBitmapPackets(int bmpBitmap[]) {

		if (help) {
			Log.d(LOG_TAG, "encodeBitmapPackets...");
		}
		int bLen;
		int i;
		int ln;
		int j;
		// Always one more than the number of packets stored so far.
		int no_of_cmds = 1;
		// Holds at most 2000 packets. A bitmap that needs more throws
		// ArrayIndexOutOfBoundsException, which convertBitmapToPackets catches and reports as
		// FAILURE.
		byte[][] bytaTemp = new byte[2000][];
		int hdrData_length = 4;
		int hdrData[] = new int[hdrData_length];
		hdrData[0] = 0x8A;
		hdrData[1] = 0xC6;
		hdrData[2] = 0x94;
		int trailerData[] = new int[2];
		int iRowBytes[] = new int[48];

		int iLiteralBytes[] = new int[48];

		int iPrevLen = 0;
		int iPrevLine[] = new int[290];
		int iCurrLine[] = new int[290];
		int iLineLen = 0;

		byte cmdPacket1[] = null;
		byte cmdPacket2[] = null;
		byte cmdPacket3[] = null;

		int iLiteralLength = 0;
		int iWhiteRunLength = 0;
		int iBlackRunLength = 0;
		int iPrevByteKind = 0; // 0 none yet, 1 white (0x00), 2 black (0xFF), 3 any other byte

		int dataIx = 0;
		int iPacketData[] = new int[440];
		int iCheckSumE = 0;

		for (ln = bmpHeight - 1; ln >= 0; ln--) {
			byte[] buffer = null;
			byte buffer1[] = null;
			byte[] packet = null;

			for (i = 0; i < (bmpWidth / 8); i++) {
				iRowBytes[i] = bmpBitmap[((bmpWidth / 8) * ln) + i];
			}

			iLiteralLength = 0;
			iWhiteRunLength = 0;
			iBlackRunLength = 0;
			iLineLen = 1; // index 0 is reserved for the repeat count
			iPrevByteKind = 0;

			// Same token rules as in sendEncodedLines: '$' literals, '@' runs of 0xFF and '^' runs
			// of 0x00, each run needing three or more bytes.
			for (i = 0; i < (bmpWidth / 8); i++) {
				if (iRowBytes[i] == 0) {

					if (iPrevByteKind == 0) {
						iLiteralLength = 0;
						iWhiteRunLength = 1;
						iBlackRunLength = 0;
					}

					else if (iPrevByteKind == 1) {
						if (iLiteralLength != 0 && iWhiteRunLength == 2) {
							iWhiteRunLength++;
							iCurrLine[iLineLen++] = 0x24; // $
							iCurrLine[iLineLen++] = iLiteralLength;

							// Copy data into current line buffer
							for (j = 0; j < iLiteralLength; j++) {
								iCurrLine[iLineLen++] = iLiteralBytes[j];
							}
							iLiteralLength = 0;
							iBlackRunLength = 0;
						}

						else {
							iWhiteRunLength++;
						}
					}

					else if (iPrevByteKind == 2) {
						if (iLiteralLength != 0) {
							if (iBlackRunLength > 3)
							{
								iCurrLine[iLineLen++] = 0x24; // $
								iCurrLine[iLineLen++] = iLiteralLength;

								// Copy data into current line buffer
								for (j = 0; j < iLiteralLength; j++) {
									iCurrLine[iLineLen++] = iLiteralBytes[j];
								}
								iLiteralLength = 0;
								iCurrLine[iLineLen++] = 0x40; // @
								iCurrLine[iLineLen++] = iBlackRunLength;
								iBlackRunLength = 0;

								iWhiteRunLength = 1;
							}

							else {
								for (j = 0; j < iBlackRunLength; j++) {
									iLiteralBytes[iLiteralLength + j] = 0xFF;
								}
								iLiteralLength += iBlackRunLength;
								iBlackRunLength = 0;

								iWhiteRunLength = 1;
							}
						}

						else {
							if (iBlackRunLength < 3) {
								iWhiteRunLength = 1;
								iLiteralBytes[0] = 0xFF;
								iLiteralBytes[1] = 0xFF;
								iLiteralLength = iBlackRunLength;
								iBlackRunLength = 0;
							}

							else {
								iCurrLine[iLineLen++] = 0x40;
								iCurrLine[iLineLen++] = iBlackRunLength;
								iWhiteRunLength = 1;
								iBlackRunLength = 0;
							}

						}
					}

					else {
						iWhiteRunLength = 1;
					}

					iPrevByteKind = 1;
				}

				else if (iRowBytes[i] == 0xFF) {
					if (iPrevByteKind == 0) {
						iBlackRunLength = 1;
						iLiteralLength = 0;
						iWhiteRunLength = 0;
					}

					else if (iPrevByteKind == 2) {
						if (iLiteralLength != 0 && iBlackRunLength == 2) {
							iBlackRunLength++;
							iCurrLine[iLineLen++] = 0x24; // $
							iCurrLine[iLineLen++] = iLiteralLength;

							// Copy data into current line buffer
							for (j = 0; j < iLiteralLength; j++) {
								iCurrLine[iLineLen++] = iLiteralBytes[j];
							}
							iLiteralLength = 0;
							iWhiteRunLength = 0;
						}

						else {
							iBlackRunLength = iBlackRunLength + 1;
						}
					}

					else if (iPrevByteKind == 1) {
						if (iLiteralLength != 0) {
							if (iWhiteRunLength > 3)
							{
								iCurrLine[iLineLen++] = 0x24; // $
								iCurrLine[iLineLen++] = iLiteralLength;

								// Copy data into current line buffer
								for (j = 0; j < iLiteralLength; j++) {
									iCurrLine[iLineLen++] = iLiteralBytes[j];
								}
								iLiteralLength = 0;
								iCurrLine[iLineLen++] = 0x5E; // ^
								iCurrLine[iLineLen++] = iWhiteRunLength;
								iWhiteRunLength = 0;

								iBlackRunLength = 1;
							}

							else {
								for (j = 0; j < iWhiteRunLength; j++) {
									iLiteralBytes[iLiteralLength + j] = 0x00;
								}
								iLiteralLength += iWhiteRunLength;
								iWhiteRunLength = 0;

								iBlackRunLength = 1;
							}
						}

						else {
							if (iWhiteRunLength < 3) {
								iBlackRunLength = 1;
								iLiteralBytes[0] = 0x00;
								iLiteralBytes[1] = 0x00;
								iLiteralLength = iWhiteRunLength;
								iWhiteRunLength = 0;
							}

							else {
								iCurrLine[iLineLen++] = 0x5E;
								iCurrLine[iLineLen++] = iWhiteRunLength;
								iBlackRunLength = 1;
								iWhiteRunLength = 0;
							}
						}

					}

					else {
						iBlackRunLength = 1;
					}

					iPrevByteKind = 2;
				}

				else {
					if (iPrevByteKind == 0) {
						iLiteralLength = 1;
						iBlackRunLength = 0;
						iWhiteRunLength = 0;
						iLiteralBytes[0] = iRowBytes[i];
					}

					else if (iPrevByteKind == 1) {
						if (iLiteralLength == 0) {
							if (iWhiteRunLength < 3) {
								iLiteralBytes[0] = 0x00;
								if (iWhiteRunLength == 2) {
									iLiteralBytes[1] = 0x00;
									iLiteralBytes[2] = iRowBytes[i];
									iLiteralLength = 3;
								}

								else {
									iLiteralBytes[1] = iRowBytes[i];
									iLiteralLength = 2;
								}
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
							}

							else {
								iCurrLine[iLineLen++] = 0x5E;
								iCurrLine[iLineLen++] = iWhiteRunLength;
								iLiteralBytes[0] = iRowBytes[i];
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
								iLiteralLength = 1;
							}
						}

						else {
							if (iWhiteRunLength > 3) {
								iCurrLine[iLineLen++] = 0x24; // $
								iCurrLine[iLineLen++] = iLiteralLength;

								// Copy data into current line buffer
								for (j = 0; j < iLiteralLength; j++) {
									iCurrLine[iLineLen++] = iLiteralBytes[j];
								}
								iCurrLine[iLineLen++] = 0x5E; // ^
								iCurrLine[iLineLen++] = iWhiteRunLength;

								iLiteralBytes[0] = iRowBytes[i];
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
								iLiteralLength = 1;
							}

							else {
								iLiteralBytes[iLiteralLength++] = 0;
								if (iWhiteRunLength == 2) {
									iLiteralBytes[iLiteralLength++] = 0;
								}
								iLiteralBytes[iLiteralLength++] = iRowBytes[i];
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
							}
						}
					}

					else if (iPrevByteKind == 2) {
						if (iLiteralLength == 0) {
							if (iBlackRunLength < 3) {
								iLiteralBytes[0] = 0xFF;
								if (iBlackRunLength == 2) {
									iLiteralBytes[1] = 0xFF;
									iLiteralBytes[2] = iRowBytes[i];
									iLiteralLength = 3;
								}

								else {
									iLiteralBytes[1] = iRowBytes[i];
									iLiteralLength = 2;
								}
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
							}

							else {
								iCurrLine[iLineLen++] = 0x40;
								iCurrLine[iLineLen++] = iBlackRunLength;
								iLiteralBytes[0] = iRowBytes[i];
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
								iLiteralLength = 1;
							}
						}

						else {
							if (iBlackRunLength > 3) {
								iCurrLine[iLineLen++] = 0x24; // $
								iCurrLine[iLineLen++] = iLiteralLength;

								// Copy data into current line buffer
								for (j = 0; j < iLiteralLength; j++) {
									iCurrLine[iLineLen++] = iLiteralBytes[j];
								}
								iCurrLine[iLineLen++] = 0x40; // @
								iCurrLine[iLineLen++] = iBlackRunLength;

								iLiteralBytes[0] = iRowBytes[i];
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
								iLiteralLength = 1;
							}

							else {
								iLiteralBytes[iLiteralLength++] = 0xFF;
								if (iBlackRunLength == 2) {
									iLiteralBytes[iLiteralLength++] = 0xFF;
								}
								iLiteralBytes[iLiteralLength++] = iRowBytes[i];
								iWhiteRunLength = 0;
								iBlackRunLength = 0;
							}
						}
					}

					else if (iPrevByteKind == 3) {
						iLiteralBytes[iLiteralLength++] = iRowBytes[i];
						iWhiteRunLength = 0;
						iBlackRunLength = 0;
					}

					iPrevByteKind = 3;
				}
			}

			if (iPrevByteKind == 1) {
				if (iLiteralLength != 0) {
					if (iWhiteRunLength > 2) {
						iCurrLine[iLineLen++] = 0x24; // $
						iCurrLine[iLineLen++] = iLiteralLength;

						// Copy data into current line buffer
						for (j = 0; j < iLiteralLength; j++) {
							iCurrLine[iLineLen++] = iLiteralBytes[j];
						}
						iCurrLine[iLineLen++] = 0x5E; // ^
						iCurrLine[iLineLen++] = iWhiteRunLength;
					}

					else {
						iCurrLine[iLineLen++] = 0x24; // $
						iCurrLine[iLineLen++] = iLiteralLength + iWhiteRunLength;

						// Copy data into current line buffer
						for (j = 0; j < iLiteralLength; j++) {
							iCurrLine[iLineLen++] = iLiteralBytes[j];
						}
						iCurrLine[iLineLen++] = 0x00;
						if (iWhiteRunLength == 2) {
							iCurrLine[iLineLen++] = 0x00;
						}
					}
				}

				else {
					if (iWhiteRunLength > 2) {
						iCurrLine[iLineLen++] = 0x5E; // ^
						iCurrLine[iLineLen++] = iWhiteRunLength;
					}
					else {
						iCurrLine[iLineLen++] = 0x24; // $
						iCurrLine[iLineLen++] = iWhiteRunLength;
						iCurrLine[iLineLen++] = 0x00;
						if (iWhiteRunLength == 2) {
							iCurrLine[iLineLen++] = 0x00;
						}
					}
				}
			}

			else if (iPrevByteKind == 2) {
				if (iLiteralLength != 0) {
					if (iBlackRunLength > 2) {
						iCurrLine[iLineLen++] = 0x24; // $
						iCurrLine[iLineLen++] = iLiteralLength;

						// Copy data into current line buffer
						for (j = 0; j < iLiteralLength; j++) {
							iCurrLine[iLineLen++] = iLiteralBytes[j];
						}
						iCurrLine[iLineLen++] = 0x40; // @
						iCurrLine[iLineLen++] = iBlackRunLength;
					}

					else {
						iCurrLine[iLineLen++] = 0x24; // $
						iCurrLine[iLineLen++] = iLiteralLength + iBlackRunLength;

						// Copy data into current line buffer
						for (j = 0; j < iLiteralLength; j++) {
							iCurrLine[iLineLen++] = iLiteralBytes[j];
						}
						iCurrLine[iLineLen++] = 0xFF;
						if (iBlackRunLength == 2) {
							iCurrLine[iLineLen++] = 0xFF;
						}
					}
				}

				else {
					if (iBlackRunLength > 2) {
						iCurrLine[iLineLen++] = 0x40; // @
						iCurrLine[iLineLen++] = iBlackRunLength;
					}
					else {
						iCurrLine[iLineLen++] = 0x24; // $
						iCurrLine[iLineLen++] = iBlackRunLength;
						iCurrLine[iLineLen++] = 0xFF;
						if (iBlackRunLength == 2) {
							iCurrLine[iLineLen++] = 0xFF;
						}
					}
				}
			}

			else {
				iCurrLine[iLineLen++] = 0x24; // $
				iCurrLine[iLineLen++] = iLiteralLength;

				// Copy data into current line buffer
				for (j = 0; j < iLiteralLength; j++) {
					iCurrLine[iLineLen++] = iLiteralBytes[j];
				}
			}

			iCurrLine[iLineLen++] = 0x25;

			int iIsSame = 0;
			iIsSame = (iPrevLen == iLineLen) ? 1 : 0;

			if (iIsSame == 1) {
				int iTemp;

				for (iTemp = 1; iTemp < iLineLen; iTemp++) {
					if (iPrevLine[iTemp] != iCurrLine[iTemp]) {
						iIsSame = 0;
						break;
					}
				}
			}

			// A changed row commits the previous row, closing the open packet first if the row
			// would not fit.
			if (iIsSame == 0) {

				if (iPrevLen != 0) {

					if ((dataIx + iPrevLen) > MAX_PACKET_SIZE) {
						hdrData[3] = dataIx;
						try {
							buffer = new byte[hdrData.length];
							for (int i1 = 0; i1 < hdrData.length; i1++) {
								buffer[i1] = (byte) hdrData[i1];
							}
							// Calculate the checksum byte
							iCheckSumE = xorChecksum(iPacketData, dataIx) ^ 0xD ^ dataIx ^ PACKET_END;
							buffer1 = new byte[dataIx];

							for (int i1 = 0; i1 < dataIx; i1++) {
								buffer1[i1] = (byte) iPacketData[i1];
							}

							trailerData[0] = PACKET_END;
							trailerData[1] = iCheckSumE;
							packet = new byte[2];
							for (int i1 = 0; i1 < 2; i1++) {
								packet[i1] = (byte) trailerData[i1];
							}
						} catch (Exception excep) {
						}

						dataIx = 0;

					}

					System.arraycopy(iPrevLine, 0, iPacketData, dataIx, iPrevLen);
					dataIx = dataIx + iPrevLen;
				}

				for (j = 0; j < iLineLen; j++) {
					iPrevLine[j] = iCurrLine[j];
				}

				iPrevLine[0] = 0x01;
			}

			else {
				// An identical row raises the repeat count, committing the row each time the count
				// has reached 60.
				if (iPrevLine[0] >= 0x3C) {

					if ((dataIx + iLineLen) > MAX_PACKET_SIZE) {
						hdrData[3] = dataIx;
						try {

							buffer = new byte[hdrData.length];
							for (int i2 = 0; i2 < hdrData.length; i2++) {
								buffer[i2] = (byte) hdrData[i2];
							}
							// Calculate the checksum byte
							iCheckSumE = xorChecksum(iPacketData, dataIx) ^ 0xD ^ dataIx ^ PACKET_END;
							buffer1 = new byte[dataIx];

							for (int i2 = 0; i2 < dataIx; i2++) {
								buffer1[i2] = (byte) iPacketData[i2];
							}

							trailerData[0] = PACKET_END;
							trailerData[1] = iCheckSumE;
							packet = new byte[2];
							for (int i2 = 0; i2 < 2; i2++) {
								packet[i2] = (byte) trailerData[i2];
							}
						} catch (Exception excep) {
						}

						dataIx = 0;

					}

					System.arraycopy(iPrevLine, 0, iPacketData, dataIx, iLineLen);
					dataIx = dataIx + iLineLen;

					iPrevLine[0] = 0x00;

				}

				iPrevLine[0]++;
			}

			bLen = 0;
			if (buffer != null && buffer.length > 0)
				bLen += buffer.length;
			if (buffer1 != null && buffer1.length > 0)
				bLen += buffer1.length;
			if (packet != null && packet.length > 0)
				bLen += packet.length;

			byte[] buffer3 = new byte[bLen];

			bLen = 0;

			if (buffer != null && buffer.length > 0) {
				System.arraycopy(buffer, 0, buffer3, bLen, buffer.length);
				bLen += buffer.length;
			}

			if (buffer1 != null && buffer1.length > 0) {
				System.arraycopy(buffer1, 0, buffer3, bLen, buffer1.length);
				bLen += buffer1.length;
			}

			if (packet != null && packet.length > 0) {
				System.arraycopy(packet, 0, buffer3, bLen, packet.length);
				bLen += packet.length;
			}

			// Only iterations that closed a packet store one.
			if (buffer3 != null && buffer3.length > 0) {
				if (help)
					Log.d(LOG_TAG, "==================================================");

				if (help)
					Log.d(LOG_TAG, "Packet :" + no_of_cmds + " Length : " + buffer3.length);

				if (help)
					Log.d(LOG_TAG, "Packet Data :\n" + HexString.bufferToHex(buffer3, 0, buffer3.length));

				bytaTemp[no_of_cmds - 1] = new byte[buffer3.length - 1];
				System.arraycopy(buffer3, 0, bytaTemp[no_of_cmds - 1], 0, buffer3.length - 1);

				no_of_cmds++;
				buffer3 = null;
			}
			iPrevLen = iLineLen;
		}

		// The final pending row is handled as in sendEncodedLines: appended to the open packet if
		// it fits, otherwise stored as a second packet after the open one.
		if (dataIx + iPrevLen <= MAX_PACKET_SIZE) {
			if (help) {
				Log.e(LOG_TAG, ">>>>>>>>>>>>>> Old Way......");
			}

			System.arraycopy(iPrevLine, 0, iPacketData, dataIx, iPrevLen);
			dataIx += iPrevLen;
			hdrData[3] = dataIx;

			byte[] buffer = null;
			byte[] buffer1 = null;
			byte[] packet = null;

			try {

				buffer = new byte[hdrData.length];

				for (i = 0; i < hdrData.length; i++) {
					buffer[i] = (byte) hdrData[i];
				}

				if (help) {

					String strMsg = String.format("LastOne old_Ln: %d, dataInx: %d %X, hdrData[3]: %d %X ", iPrevLen, dataIx, dataIx, hdrData[3], hdrData[3]) + "\n>> packet4: " + HexString.bufferToHex(buffer);

					Log.e(LOG_TAG, ">> Packet Info : " + strMsg);

				}

				// Calculate the checksum byte
				iCheckSumE = xorChecksum(iPacketData, dataIx) ^ 0xD ^ dataIx ^ PACKET_END;
				buffer1 = new byte[dataIx];

				for (i = 0; i < dataIx; i++) {
					buffer1[i] = (byte) iPacketData[i];
				}

				trailerData[0] = PACKET_END;
				trailerData[1] = iCheckSumE;
				packet = new byte[2];
				for (i = 0; i < 2; i++) {
					packet[i] = (byte) trailerData[i];
				}
			} catch (Exception excep) {
			}
			bLen = 0;
			if (buffer != null && buffer.length > 0)
				bLen += buffer.length;
			if (buffer1 != null && buffer1.length > 0)
				bLen += buffer1.length;
			if (packet != null && packet.length > 0)
				bLen += packet.length;

			byte[] buffer4 = new byte[bLen];

			bLen = 0;

			if (buffer != null && buffer.length > 0) {
				System.arraycopy(buffer, 0, buffer4, bLen, buffer.length);
				bLen += buffer.length;
			}

			if (buffer1 != null && buffer1.length > 0) {
				System.arraycopy(buffer1, 0, buffer4, bLen, buffer1.length);
				bLen += buffer1.length;
			}

			if (packet != null && packet.length > 0) {
				System.arraycopy(packet, 0, buffer4, bLen, packet.length);

				bLen += packet.length;
			}

			if (buffer4 != null && buffer4.length > 0) {
				if (help)
					Log.d(LOG_TAG, "==================================================1");
				if (help)
					Log.d(LOG_TAG, "Packet :" + no_of_cmds + " Length : " + buffer4.length);

				if (help)
					Log.d(LOG_TAG, "Packet Data :\n" + HexString.bufferToHex(buffer4, 0, buffer4.length));

				bytaTemp[no_of_cmds - 1] = new byte[buffer4.length - 1];
				System.arraycopy(buffer4, 0, bytaTemp[no_of_cmds - 1], 0, buffer4.length - 1);
				no_of_cmds++;
			}
		} else {
			hdrData[3] = dataIx;
			try {

				cmdPacket1 = new byte[hdrData.length];
				for (i = 0; i < hdrData.length; i++) {
					cmdPacket1[i] = (byte) hdrData[i];
				}

				if (help) {
					String strMsg = String.format("LastOne old_Ln: %d, dataInx: %d %X, hdrData[3]: %d %X ", iPrevLen, dataIx, dataIx, hdrData[3], hdrData[3]) + "\n>> packet4: " + HexString.bufferToHex(cmdPacket1);

					Log.e(LOG_TAG, ">> Packet Info : " + strMsg);

				}

				// Calculate the checksum byte
				iCheckSumE = xorChecksum(iPacketData, dataIx) ^ 0xD ^ dataIx ^ PACKET_END;
				cmdPacket2 = new byte[dataIx];

				for (int j1 = 0; j1 < dataIx; j1++) {
					cmdPacket2[j1] = (byte) iPacketData[j1];
				}

				trailerData[0] = PACKET_END;
				trailerData[1] = iCheckSumE;
				cmdPacket3 = new byte[2];
				for (i = 0; i < 2; i++) {
					cmdPacket3[i] = (byte) trailerData[i];
				}
			} catch (Exception excep) {
			}

			bLen = 0;
			if (cmdPacket1 != null && cmdPacket1.length > 0)
				bLen += cmdPacket1.length;
			if (cmdPacket2 != null && cmdPacket2.length > 0)
				bLen += cmdPacket2.length;
			if (cmdPacket3 != null && cmdPacket3.length > 0)
				bLen += cmdPacket3.length;

			byte[] buffer5 = new byte[bLen];

			bLen = 0;

			if (cmdPacket1 != null && cmdPacket1.length > 0) {
				System.arraycopy(cmdPacket1, 0, buffer5, bLen, cmdPacket1.length);
				bLen += cmdPacket1.length;
			}

			if (cmdPacket2 != null && cmdPacket2.length > 0) {
				System.arraycopy(cmdPacket2, 0, buffer5, bLen, cmdPacket2.length);
				bLen += cmdPacket2.length;
			}

			if (cmdPacket3 != null && cmdPacket3.length > 0) {
				System.arraycopy(cmdPacket3, 0, buffer5, bLen, cmdPacket3.length);

				bLen += cmdPacket3.length;
			}

			if (buffer5 != null && buffer5.length > 0) {
				if (help)
					Log.d(LOG_TAG, "==================================================1");
				if (help) {
					Log.d(LOG_TAG, "Packet :" + no_of_cmds + " Length : " + buffer5.length);
				}

				if (help) {
					Log.d(LOG_TAG, "Packet Data :\n" + HexString.bufferToHex(buffer5, 0, buffer5.length));
				}

				bytaTemp[no_of_cmds - 1] = new byte[buffer5.length - 1];
				System.arraycopy(buffer5, 0, bytaTemp[no_of_cmds - 1], 0, buffer5.length - 1);
				no_of_cmds++;
			}

			if (help) {
				Log.e(LOG_TAG, ">>>>>>>>>>>>>> NEW Way 2......");
			}
			System.arraycopy(iPrevLine, 0, iPacketData, 0, iPrevLen);

			dataIx = iPrevLen;

			hdrData[3] = dataIx;

			try {

				cmdPacket1 = new byte[hdrData.length];
				for (i = 0; i < hdrData.length; i++) {
					cmdPacket1[i] = (byte) hdrData[i];
				}

				if (help) {
					String strMsg = String.format("LastOne old_Ln: %d, dataInx: %d %X, hdrData[3]: %d %X ", iPrevLen, dataIx, dataIx, hdrData[3], hdrData[3]) + "\n>> packet4: " + HexString.bufferToHex(cmdPacket1);

					Log.e(LOG_TAG, ">> Packet Info : " + strMsg);

				}

				// Calculate the checksum byte
				iCheckSumE = xorChecksum(iPacketData, dataIx) ^ 0xD ^ dataIx ^ PACKET_END;
				cmdPacket2 = new byte[dataIx];

				for (int j1 = 0; j1 < dataIx; j1++) {
					cmdPacket2[j1] = (byte) iPacketData[j1];
				}

				trailerData[0] = PACKET_END;
				trailerData[1] = iCheckSumE;
				cmdPacket3 = new byte[2];
				for (i = 0; i < 2; i++) {
					cmdPacket3[i] = (byte) trailerData[i];
				}
			} catch (Exception excep) {
			}
			bLen = 0;
			if (cmdPacket1 != null && cmdPacket1.length > 0)
				bLen += cmdPacket1.length;
			if (cmdPacket2 != null && cmdPacket2.length > 0)
				bLen += cmdPacket2.length;
			if (cmdPacket3 != null && cmdPacket3.length > 0)
				bLen += cmdPacket3.length;

			byte[] buffer6 = new byte[bLen];

			bLen = 0;

			if (cmdPacket1 != null && cmdPacket1.length > 0) {
				System.arraycopy(cmdPacket1, 0, buffer6, bLen, cmdPacket1.length);
				bLen += cmdPacket1.length;
			}

			if (cmdPacket2 != null && cmdPacket2.length > 0) {
				System.arraycopy(cmdPacket2, 0, buffer6, bLen, cmdPacket2.length);
				bLen += cmdPacket2.length;
			}

			if (cmdPacket3 != null && cmdPacket3.length > 0) {
				System.arraycopy(cmdPacket3, 0, buffer6, bLen, cmdPacket3.length);

				bLen += cmdPacket3.length;
			}
			if (buffer6 != null && buffer6.length > 0) {
				if (help)
					Log.d(LOG_TAG, "==================================================1");
				if (help)
					Log.d(LOG_TAG, "Packet :" + no_of_cmds + " Length : " + buffer6.length);

				if (help)
					Log.d(LOG_TAG, "Packet Data :\n" + HexString.bufferToHex(buffer6, 0, buffer6.length));

				bytaTemp[no_of_cmds - 1] = new byte[buffer6.length - 1];
				System.arraycopy(buffer6, 0, bytaTemp[no_of_cmds - 1], 0, buffer6.length - 1);
				no_of_cmds++;
			}
		}

		if (help) {
			Log.e(LOG_TAG, "I Am Here Occoured...");
		}

		if (help) {
			Log.d(LOG_TAG, "Total packets : " + (no_of_cmds - 1));
		}

		for (int i1 = 0; i1 < no_of_cmds - 1; i1++) {

			if (help) {
				Log.e(LOG_TAG, "<><><><><><><><><><><><><><><><><><><><><><><><>");
			}

			if (help) {
				Log.d(LOG_TAG, "NewPacket :" + i1 + " Length : " + bytaTemp[i1].length);
			}
			if (help)
				Log.d(LOG_TAG, "Packet Data :\n" + HexString.bufferToHex(bytaTemp[i1], 0, bytaTemp[i1].length));

		}

		byte[][] bytesTemp = null;
		try {
			bytesTemp = new byte[no_of_cmds - 1][];

			if (help)
				Log.d(LOG_TAG, "#########################################");
			if (help)
				Log.e(LOG_TAG, "#########################################");
			if (help)
				Log.d(LOG_TAG, "Total packets : " + bytesTemp.length);

			// Copies the used slots into an array sized to the real packet count.
			for (int ix = 0; ix < (no_of_cmds - 1); ix++) {
				int iRowLength = bytaTemp[ix].length;
				bytesTemp[ix] = new byte[iRowLength];

				if (help)
					Log.d(LOG_TAG, "Row : " + ix + " Curr Len : " + iRowLength);

				System.arraycopy(bytaTemp[ix], 0, bytesTemp[ix], 0, iRowLength);

				if (help)
					Log.d(LOG_TAG, "Content : " + HexString.bufferToHex(bytesTemp[ix]));
			}

			if (help) {
				Log.e(LOG_TAG, "Total packets : " + bytesTemp.length);
			}

			for (int i1 = 0; i1 < no_of_cmds - 1; i1++) {

				if (help) {
					Log.e(LOG_TAG, "************************************************");
				}

				if (help) {
					Log.d(LOG_TAG, "NewPacket :" + (i1 + 1) + " Length : " + bytesTemp[i1].length);
				}
				if (help) {
					Log.d(LOG_TAG, "Packet Data :\n" + HexString.bufferToHex(bytesTemp[i1], 0, bytesTemp[i1].length));

				}
			}

			return bytesTemp;

		} catch (Exception excep) {
			if (help)
				Log.e(LOG_TAG, "Exception Occoured...");
			excep.printStackTrace();
		}

		return bytesTemp;
	}

	/**
	 * Maps a gray value to a level from 0 to 9 in steps of 24, except that level 7 spans 169 to
	 * 216. 100 gives 4, 200 gives 7 and 255 gives 9; values above 255 also give 9.
	 */
	private int quantizePixel(int iValue)
    {

		int iResult = 0;

		if (iValue <= 24) {
			iResult = 0;
		}

		else if (iValue > 24 && iValue <= 48) {
			iResult = 1;
		}

		else if (iValue > 48 && iValue <= 72) {
			iResult = 2;
		}

		else if (iValue > 72 && iValue <= 96) {
			iResult = 3;
		}

		else if (iValue > 96 && iValue <= 120) {
			iResult = 4;
		}

		else if (iValue > 120 && iValue <= 144) {
			iResult = 5;
		}

		else if (iValue > 144 && iValue <= 168) {
			iResult = 6;
		}

		else if (iValue > 168 && iValue <= 216) {
			iResult = 7;
		}

		else if (iValue > 216 && iValue <= 240) {
			iResult = 8;
		} else {
			iResult = 9;
		}

		return iResult;
	}

	/**
	 * Four-byte version of readShort. With isLittleEndian false the bytes are reversed before the
	 * hex text is parsed, so the width field 80 01 00 00 reads as 0x180, which is 384.
	 */
	private int readInt(byte[] buf, int off, boolean isLittleEndian) {
		byte readBuf[] = new byte[4];

		if (isLittleEndian == true) {
			readBuf[0] = buf[off];
			readBuf[1] = buf[off + 1];
			readBuf[2] = buf[off + 2];
			readBuf[3] = buf[off + 3];
		}

		else {
			readBuf[0] = buf[(off + 4) - 1];
			readBuf[1] = buf[(off + 4) - 2];
			readBuf[2] = buf[(off + 4) - 3];
			readBuf[3] = buf[(off + 4) - 4];
		}

		return (Integer.parseInt(HexString.bufferToHex(readBuf), 16));
	}

	/**
	 * Reads the firmware version. It drains stale input, sends the three-byte query, starts the
	 * timeout only after writing, waits 300 ms, then reads up to six bytes. The whole six-byte
	 * buffer becomes the string, and trim strips the trailing zero bytes of a shorter reply. It
	 * sets returnCode to SUCCESS, NO_RESPONSE or FAILURE and returns null unless it succeeds.
	 */
	private String readFirmwareVersion(OutputStream os, InputStream is) {
		int avail = 0;
		String firmwareVersion = null;
		byte[] respBuf = new byte[6];

		// command bytes to read the firmware version
		byte[] cmdData = new byte[] { FRAME_START, (byte) 0xCA, PACKET_END };

		try {
			flushJunkData();

			timedOut = false;
			os.flush(); // flush the contents of the buffer

			SystemClock.sleep(100);

			if (help) {
				Log.d(LOG_TAG, "Get Firmware Number Command : " + HexString.bufferToHex(cmdData));
			}

			os.write(cmdData); // send the command data present in the buffer

			startTimeout();

			SystemClock.sleep(300);

			synchronized (is) {
				while (true) {
					if (timedOut) {
						cancelTimeout();
						returnCode = NO_RESPONSE;
						return firmwareVersion;
					}

					if (is.available() > 0) {
						cancelTimeout();
						break;
					}

				}

				avail = is.read(respBuf);
			}

			if (help) {
				if (avail > 0) {
					Log.e(LOG_TAG, "Get Firmware Number status: " + HexString.bufferToHex(respBuf, 0, avail));
				}
			}

			if (avail > 0) {
				firmwareVersion = new String(respBuf).trim(); // to remove
																// unnecessary
																// white spaces
																// around the
																// string
				returnCode = SUCCESS;
			} else
				returnCode = FAILURE;

		} catch (Exception e) {
			if (help) {
				Log.d(LOG_TAG, "Exception Generated...!");
				e.printStackTrace();
			}

			returnCode = FAILURE;
		}

		return firmwareVersion;
	}

	/**
	 * Characters allowed in 3-of-9 data: upper-case letters, digits, $ % - . / + and space;
	 * lower-case letters are rejected.
	 */
	private boolean isBarcodeChar(byte ch) {
		boolean printable;

		if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= '0') && (ch <= '9'))) {
			printable = true;
		} else {
			switch (ch) {
			case '$':
			case '%':
			case '-':
			case '.':
			case '/':
			case '+':
			case ' ':
				printable = true;
				break;
			default:
				printable = false;
				break;
			}
		}

		return printable;
	}

	/**
	 * Parses the 14-byte file header and the first 40 bytes of the info header, then skips to the
	 * pixel data, leaving is positioned for printBitmap. A data offset of 54 skips nothing, while
	 * 138 skips the remaining 84 bytes. It returns false on a short read, a type other than
	 * 0x4D42, a bit count other than 24 or 32, or an IOException. fBmpFile is not read.
	 */
	private boolean readBmpHeader(File fBmpFile, InputStream is) {
		byte bmpInfH[] = new byte[14];
		byte bmpInf40H[] = new byte[40];

		int i = 0; // BMP TESTER VARIABLES
		byte tmp[] = new byte[4];

		try {
			// A single read must return all 14 bytes; returning fewer fails the header even if
			// more would follow.
			i = is.read(bmpInfH, 0, 14); // Reading BMP file header

			if (i == 14) {
				tmp = new byte[2];
				System.arraycopy(bmpInfH, 0, tmp, 0, 2);
				bmpType = readShort(tmp, 0, false);

				tmp = new byte[4];
				System.arraycopy(bmpInfH, 2, tmp, 0, 4);
				bmpFileSize = readInt(tmp, 0, false);

				tmp = new byte[4];
				System.arraycopy(bmpInfH, 10, tmp, 0, 4);
				bmpDataOffset = readInt(tmp, 0, false);

				if (0x4D42 == bmpType) {

					i = is.read(bmpInf40H, 0, 40);
					if (i == 40) {
						tmp = new byte[4];
						System.arraycopy(bmpInf40H, 0, tmp, 0, 4);
						bmpHeaderSize = readInt(tmp, 0, false);

						tmp = new byte[4];
						System.arraycopy(bmpInf40H, 4, tmp, 0, 4);
						bmpWidth = readInt(tmp, 0, false);

						tmp = new byte[4];
						System.arraycopy(bmpInf40H, 8, tmp, 0, 4);
						bmpHeight = readInt(tmp, 0, false);

						tmp = new byte[2];
						System.arraycopy(bmpInf40H, 14, tmp, 0, 2);

						is24Bit = false;

						// Bits per pixel sit at offset 14 of the info header and must be 24 or 32;
						// 8-bit and other palette images are refused.
						if (tmp[0] == 24 && tmp[1] == 00) {
							is24Bit = true;
						} else if (tmp[0] == 32 && tmp[1] == 00) {
							is24Bit = false;
						} else
							return false;

						bmpBitCount = readShort(tmp, 0, false);

						tmp = new byte[4];
						System.arraycopy(bmpInf40H, 20, tmp, 0, 4);
						bmpImageSize = readInt(tmp, 0, false);

						// the pixels start at the data offset, past a larger info header or a
						// colour table
						if (bmpDataOffset > 54)
							is.skip(bmpDataOffset - 54);
					} else
						return false;
				} else
					return false;
			} else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * <p>
	 * Returns true if the given string contains only digits. false otherwise.
	 * </p>
	 * 
	 * @param {String}
	 *            string to be validated
	 * @param {int}
	 *            max length allowed
	 * @return {boolean} result of validation
	 */
	private boolean isDigitsUpTo(String str, int max) {
		// An empty string passes this check because the loop finds nothing to reject; callers test
		// for emptiness themselves.
		boolean valid = false;

		if (str == null || str.length() > max)
			return valid;

		byte stBytes[] = str.getBytes(); // get the string bytes

		for (int i = 0; i < stBytes.length; i++) {
			if (stBytes[i] < '0' || stBytes[i] > '9')
				return valid;
		}

		return true;
	}

	/**
	 * <p>
	 * Returns true if the given bytes contain only characters allowed in a
	 * 3 of 9 barcode. false otherwise.
	 * </p>
	 * 
	 * @param {byte[]}
	 *            byte data to be validated
	 * @return {boolean} result of validation
	 */
	private boolean isBarcodeData(byte byData[]) {
		// Null or empty data fails; otherwise every byte must pass isBarcodeChar.
		boolean valid = false;

		if (byData == null || byData.length == 0)
			return valid;

		for (int i = 0; i < byData.length; i++) {
			if (!isBarcodeChar(byData[i]))
				return valid;
		}

		return true;
	}

	/**
	 * Requests a collection through System.gc(). linesVector is null when tested, so the method
	 * returns null.
	 */
	private static byte[][] runGc(String text) {

		System.gc();
		Vector linesVector = null;

		if (linesVector != null) {
			byte[][] lineBytes = new byte[linesVector.size()][];
			for (int i = 0; i < linesVector.size(); i++) {
				lineBytes[i] = (byte[]) linesVector.elementAt(i);
				linesVector.setElementAt(null, i);
			}
			linesVector.removeAllElements();

			return lineBytes;
		}
		return null;
	}

	/**
	 * Builds iNoOfLines references to one framed blank line. The line is font byte 0x90, which
	 * iAddData uses for FONT_LARGE_NORMAL, followed by space fillers. All the entries share the
	 * same array.
	 */
	private byte[][] blankPackets(short iNoOfLines)
    {
		byte[] result = new byte[] { (byte) 0x90, // large normal font
				(byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, // Fillers
				(byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, // Fillers
				(byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20 };

		byte[] finalResult = frameBytesDirect(result);
		byte[][] packet = new byte[iNoOfLines][];

		for (int i = 0; i < packet.length; i++) {
			packet[i] = finalResult;
		}

		return packet;
	}

	/**
	 * Sends the self-test command, polling every 200 ms and pausing 100 ms after the first byte.
	 * On a 0x80 reply it waits 4.5 s before returning; any other reply returns the mapped fault at
	 * once. A timeout gives NO_RESPONSE and an IOException gives FAILURE.
	 */
	private int sendTestPrint(OutputStream os, InputStream is)
    {
		int avail = 0;
		byte[] respBuf = new byte[10];

		// command bytes for the test print
		byte[] cmdData = new byte[] { FRAME_START, (byte) 0xC1,
				PACKET_END }; // end byte

		if ((is == null) || (os == null)) { return FAILURE; }

		try {

			timedOut = false;

			os.flush(); // flush the contents of the buffer

			startTimeout();

			SystemClock.sleep(200);

			os.write(cmdData); // send the command data present in the buffer

			SystemClock.sleep(50);

			synchronized (is) {
				while (true) {
					if (timedOut) {
						returnCode = NO_RESPONSE;
						cancelTimeout();
						return NO_RESPONSE;
					}
					SystemClock.sleep(200);
					avail = is.available(); // check if any response is available

					if (avail > 0) {
						cancelTimeout();
						SystemClock.sleep(100);
						break;
					}
				}

				avail = is.read(respBuf);
			}
			if (respBuf[0] != (byte) 0x80) // not successful
			{
				return statusToCode(respBuf[0]);
			} else {

				if (help) {
					Log.e(LOG_TAG, "Just Waiting........");
				}

				SystemClock.sleep(4500);

				if (help) {
					Log.e(LOG_TAG, "Waiting OVER");
				}

				if (help) {
					Log.d(LOG_TAG, "Test print success" + respBuf[0] + "\n" + HexString.bufferToHex(respBuf));
				}
			}

		} catch (IOException e) {
			if (help)
				Log.d(LOG_TAG, "Exception Generated...!");
			e.printStackTrace();
			return FAILURE;
		}

		if (help)
			Log.e(LOG_TAG, "Out of API");

		return statusToCode(respBuf[0]);
	}

	/**
	 * Takes Setup's current streams and clears its changed flag, so the swap happens once per
	 * change.
	 */
	private void reinitStreams() {
		inStream = setup.getInputStream();
		outStream = setup.getOutputStream();
		setup.setStreamsChanged(false);

		if (help)
			Log.d(LOG_TAG, "IO streams Printer re initialized");
	}

	/**
	 * True for the reversed wire fonts 0xD0 to 0xD7. Masking with ~0x2F clears the low three bits,
	 * so 0xD5 reduces to 0xD0 and returns true, while 0x95 reduces to 0x90 and returns false.
	 */
	private static boolean isReversedFont(byte bFont) {
		if (help) {
			Log.d(LOG_TAG, "getFontOrientation Font : " + bFont);
		}

		if (((bFont & 0xFF) & ~0x2F) == 0xD0) {
			if (help) {
				Log.d(LOG_TAG, "getFontOrientation True: " + (bFont & 0xFF));
			}
			return true;
		}
		if (help) {
			Log.d(LOG_TAG, "getFontOrientation False : " + (bFont & 0xFF));
		}
		return false;
	}

	/**
	 * Builds the same frame as frameBytes without the ByteBuffer; null data throws
	 * NullPointerException instead of returning null.
	 */
	private byte[] frameBytesDirect(byte byData[]) {
		byte tempBytes[] = new byte[3 + byData.length];
		tempBytes[0] = FRAME_START;
		tempBytes[1] = FRAME_TYPE;
		System.arraycopy(byData, 0, tempBytes, 2, byData.length);
		tempBytes[tempBytes.length - 1] = FRAME_END;
		return tempBytes;
	}

	/**
	 * Like splitFixedWidth but without padding the last piece: 30 characters at width 24 give
	 * pieces of 24 and 6. An empty string throws ArrayIndexOutOfBoundsException, so callers must
	 * pass non-empty text.
	 */
	private static String[] splitString(String stToSplit,
            int iMaxlength)
    {
	    String result[] = new String[(int) Math.ceil((double) stToSplit.length() / iMaxlength)];
		int startIx = 0;
		int lastIx = result.length - 1;

		for (int i = 0; i < lastIx; i++) {
			result[i] = stToSplit.substring(startIx, startIx + iMaxlength);
			startIx += iMaxlength;
		}

		result[lastIx] = stToSplit.substring(startIx);

		return result;
	}

	/**
	 * Sends the diagnose command, waits 500 ms, waits for a reply, reads up to ten bytes, then
	 * holds the stream lock for one more second. A timeout stores FAILURE in returnCode but
	 * returns NO_RESPONSE. An IOException leaves respBuf[0] at 0, so FAILURE is returned.
	 */
	private int sendDiagnose(OutputStream os, InputStream is)
    {
		int retval = FAILURE;
		byte[] respBuf = new byte[10];

		// command bytes to diagnose the printer
		byte[] cmdData = new byte[] { FRAME_START, (byte) 0xC0,
				PACKET_END }; // end byte

		if ((is == null) || (os == null)) { return retval; }

		timedOut = false;

		try {

			os.flush(); // flush the contents of the buffer
			startTimeout();

			SystemClock.sleep(200);

			os.write(cmdData);

			SystemClock.sleep(500);

			synchronized (is) {
				while (true) {
					if (timedOut) {
						returnCode = FAILURE;
						cancelTimeout();
						return NO_RESPONSE;
					}
					if (is.available() > 0) {

						cancelTimeout();
						break;
					}
				}

				is.read(respBuf);
				SystemClock.sleep(1000);
			}

			if (help) {
				Log.d(LOG_TAG, "Printer diagnose success" + HexString.bufferToHex(respBuf));
			}
		} catch (IOException e) {
			if (help)
				Log.d(LOG_TAG, "printer diagnose exception");

			e.printStackTrace();
		}
		retval = statusToCode(respBuf[0]);

		return retval;
	}

	/**
	 * The junk task runs on junkTimer after junkDelayMs; it interrupts the reader and sets
	 * junkDone, which ends flushJunkData's wait. SystemClock.sleep does not throw on interrupt, so
	 * the reader actually stops when it next sees junkDone.
	 */
	private TimerTask createJunkTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (help) {
					Log.d(LOG_TAG, "Timer Task to interrupt thread.........");
				}

				junkReader.setUncaughtExceptionHandler(null);
				junkReader.interrupt();
				junkReader = null;
				junkDone = true;
			}
		};
	}

	/**
	 * Sends the paper-feed command and starts the timeout only after writing. It polls every 100
	 * ms without holding the stream lock, waits 500 ms after the first byte, reads one byte under
	 * the lock, then waits 1.8 s for the feed. Null streams give FAILURE and a timeout gives
	 * NO_RESPONSE; an exception leaves respBuf[0] at 0, which gives FAILURE.
	 */
	private int sendPaperFeed(OutputStream os, InputStream is)
    {
		byte[] respBuf = new byte[1];

		byte[] cmdData = new byte[] { FRAME_START, (byte) 0xC2, PACKET_END };

		int retval = FAILURE;

		if ((is != null) && (os != null)) {
			timedOut = false;

			try {

				os.flush();
				os.write(cmdData);

				startTimeout();

				while (true) {
					if (timedOut) {
						cancelTimeout();
						return NO_RESPONSE;
					}

					SystemClock.sleep(100);

					if (is.available() > 0) {
						cancelTimeout();
						break;
					}
				}

				SystemClock.sleep(500);

				synchronized (is) {
					is.read(respBuf);
				}

				SystemClock.sleep(1800);

				if (help) {
					Log.d(LOG_TAG, "PaperFeed" + HexString.bufferToHex(respBuf));
				}
			} catch (Exception e) {
				if (help)
					Log.d(LOG_TAG, "Exception Generated...!");

				e.printStackTrace();
			}
			retval = statusToCode(respBuf[0]);
		}

		return retval;

	}

	/**
	 * Starts the reader thread first, then a one-shot timer that ends the drain junkDelayMs later.
	 */
	private void startJunkTimer() {
		try {
			if (help)
				Log.i(LOG_TAG, "Start Junk Timer.........");

			junkReader = new JunkReader();
			junkReader.start();

			junkTimer = new Timer();
			junkTask = createJunkTask();
			junkTimer.schedule(junkTask, junkDelayMs);

		} catch (Exception excep) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Stops the reader and the timer and marks the drain done. A second call straight after finds
	 * both references null and only sets junkDone again.
	 */
	private void cancelJunkTimer() {
		try {
			if (help) {
				Log.i(LOG_TAG, "Cancel Junk Timer.........");
			}

			if (junkReader != null)
				junkReader.interrupt();
			junkReader = null;

			if (junkTimer != null)
				junkTimer.cancel();
			junkTask = null;
			junkTimer = null;

			junkReader = null;

			// a junk read job has been done for this command
			junkDone = true;

		} catch (Exception excep) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Discards bytes the printer sent earlier, so that the next reply read belongs to the next
	 * command. It starts the reader and timer, sleeps in 50 ms steps until junkDone is set, tears
	 * both down, then waits another 500 ms. With the default 200 ms delay, each call therefore
	 * costs roughly 700 ms.
	 */
	private void flushJunkData() {
		try {
			if (help)
				Log.i(LOG_TAG, "FlushJunkData");

			// Must be cleared before the reader starts; otherwise both the wait below and the
			// reader's loop would end at once.
			junkDone = false; // means a fresh junk read is due here

			startJunkTimer(); // start timer which will interrupt the reader
								// thread after given time

			do {
				if (help) {
					Log.e(LOG_TAG, "Waiting for Junk......!");
				}
				SystemClock.sleep(50);
			} while (junkDone == false);

			cancelJunkTimer();// The reader is interrupted and killed here

			cancelJunkTimer();

			if (help) {
				Log.i(LOG_TAG, "Just a sleep......!");
			}

			SystemClock.sleep(500); // sleep for half a second
		} catch (Exception excep) {
			excep.printStackTrace();
		}
	}

	/**
	 * The timeout task runs on the Timer thread. It cancels its own timer, stores FAILURE in
	 * returnCode and sets timedOut, which the waiting loop sees on its next pass.
	 */
	private TimerTask createTimeoutTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (help) {
					Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");
				}

				cancelTimeout();

				returnCode = FAILURE;
				timedOut = true;
			}
		};
	}

	/**
	 * <p>
	 * Starts the timeout timer. It also creates the timer task which will be
	 * used for executing the timed out event.
	 * </p>
	 * 
	 * @return {void} void
	 */
	private void startTimeout() {
		// Each call creates a new Timer whose thread lives until the timer is cancelled. Callers
		// clear timedOut before calling and call cancelTimeout once the wait ends, whichever way
		// it ends.
		try {

			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();

			if (help) {
				Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
			}

			timeoutTimer.schedule(timeoutTask, timeoutMs); // the timeout event
															// fires after timeoutMs
		} catch (Exception excep) {
			returnCode = FAILURE;
		}
	}

	/**
	 * <p>
	 * Cancels the ongoing timeout timer and timer task.
	 * </p>
	 * 
	 * @return {void} void
	 */
	private void cancelTimeout() {
		// Cancels the current timer and drops the references. Any exception, such as none being
		// set, is caught and only stores FAILURE in returnCode.
		try {
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;

			if (help) {
				Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
			}
		} catch (Exception excep) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Checks whether the device is activated and supported
	 * 
	 * @return int status code for device authentication
	 */
	private synchronized int checkDevice() {

		// Device gate for the public calls. Not activated gives NOT_ACTIVATED, and an emulation
		// mode outside the three tested gives NOT_SUPPORTED. In an accepted mode the current
		// streams are handed to Setup. Device-list licensing then needs a verified device,
		// verifying it on these streams if needed, while full and demo licensing pass; any other
		// license mode leaves NOT_ACTIVATED. synchronized stops two threads running the check on
		// one instance at once.
		int status = NOT_ACTIVATED;

		if (setup.isActivated()){
			Setup.EmulationMode emulMode = setup.getEmulationMode();
			if(emulMode == Setup.EmulationMode.PRIDE_GEN || emulMode == Setup.EmulationMode.LEGEND_GEN || emulMode == Setup.EmulationMode.BOTH_GEN_ESC){
				setup.setStreams(outStream, inStream);
				if(setup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST){
					if (setup.isDeviceVerified()) {
						status = SUCCESS;
					} else {
						if (setup.verifyDevice(null, outStream, inStream) == 0) {
							status = SUCCESS;
						} else
							status = INVALID_DEVICE_ID;
					}
				}
				else if(setup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION){
					status = SUCCESS;
				}
				else if(setup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE){
					status = SUCCESS;
				}
			}
			else
				status = NOT_SUPPORTED;
		}

		return status;
	}

	/**
	 * Fixed three-second pause that statusToCode applies before reporting a printer fault.
	 */
	private void waitPrinterDelay() {
		if (help) {
			Log.d(LOG_TAG, "<<<<<<<<< Doing Delay >>>>>>>>>>");
		}

		try {
			SystemClock.sleep(3000);
		} catch (Exception e) {
			return;
		}

		if (help) {
			Log.d(LOG_TAG, "<<<<<<<<< Done Delay >>>>>>>>>>>>");
		}
	}
	
	//--------------------------------------------------
	//printQueueSingle() - sends every line as its own packet
	//
	
	private int printQueueSingle() {
		
		// Sends the queue one line per frame; this is the path for reversed fonts. Text is split
		// on '\n' with limit -1, so text ending in a newline yields a final empty line that prints
		// as spaces. Each line is cut into padded 24- or 42-character pieces with the font byte in
		// front, and binary items become one font-prefixed line as stored. Reversed items add
		// lines and pieces last to first. Any exception gives FAILURE.
		byte[]  packet = null;
		int 	avail;
		
		if (help) {
			Log.e(LOG_TAG, ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
		}
		
		int TotalPrintelements = printItems.size();
		
		if(printItems.isEmpty())
			return NO_DATA;
		
		if(help)
			Log.d(LOG_TAG, ">>Total Elements: " + TotalPrintelements );
		
		try	{
			String[] lines;
			String[] lines2;
			byte[] packet1;
		
			// One font-prefixed, fixed-width line per entry, in print order.
			ArrayList lineCommands = new ArrayList();
				
			for (int i = 0; i < printItems.size(); i++) {
				
				if(help)
					Log.d(LOG_TAG, ">>> ");

				PrintItem printItem = printItems.get(i);
				
				byte fontByte = printItem.font;

				if (!printItem.isText) {
					
						packet1 = prependByte(fontByte, printItem.binaryData);
						lineCommands.add(packet1);
						
						if(help)
							Log.d(LOG_TAG, ">>> >> > CONTINUING DUE TO BINARY DATA ");
				
						continue;
				}
				
				lines = printItem.text.split("\n", -1);	
				
				boolean smallFont = printItem.smallFont;
				boolean reversed = isReversedFont(printItem.font);
				
				if(help) {
					Log.d(LOG_TAG, "     >>> Current Font <" + HexString.bufferToHex(new byte[] { fontByte }) + ">, Orientation rev: " + reversed);
				}
				
				if(!reversed) {
					
					for (int j = 0; j < lines.length; j++) {
						if (smallFont) {
							lines2 = splitFixedWidth(lines[j], 42);
						} else {
							lines2 = splitFixedWidth(lines[j], 24);
						}
						
						for (int k = 0; k < lines2.length; k++) {
							
							packet1 = prependByte(fontByte, lines2[k].getBytes());
							if(help)
								Log.d(LOG_TAG, ">>> >> > " + lines2[k]);
							
							lineCommands.add(packet1);
							if(help)
								Log.d(LOG_TAG, ">>> " + HexString.bufferToHex(packet1));
						}
					}
					
				}
				
				else {
					
					// reversed fonts: lines are added last to first
					for (int j = (lines.length - 1); j >= 0; j--) {
						if (smallFont) {
							lines2 = splitFixedWidth(lines[j], 42);
						} else {
							lines2 = splitFixedWidth(lines[j], 24);	
						}
						
						for (int k = (lines2.length - 1); k >= 0; k--) {
							
							packet1 = prependByte(fontByte, lines2[k].getBytes());
							if(help)
								Log.d(LOG_TAG, "<<< << < " + lines2[k]);
							
							lineCommands.add(packet1);
							if(help)
								Log.d(LOG_TAG, "<<< " + HexString.bufferToHex(packet1));
						}
					}
				}
			}
			
			if(help)
				Log.d(LOG_TAG, "");
			if(help)
				Log.d(LOG_TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if(help)
				Log.d(LOG_TAG, "");
			
			byte[][] bytes;
			bytes = new byte[lineCommands.size()][];
			for(int i2=0; i2<lineCommands.size(); i2++){
				bytes[i2] = (byte[]) lineCommands.get(i2);
				if(help)
					Log.d(LOG_TAG, "===>>> <" + i2 + ">: " + new String (bytes[i2], 1, (bytes[i2].length-1)));
			}
			
			if(help)
				Log.e(LOG_TAG, "--------------------------------------------------------------------");
			
			int len = 0;
			for (int i2 = 0; i2<bytes.length; i2++) {
				
				if(help)
					Log.d(LOG_TAG, "===>>> <" + i2 + ">: " + new String (bytes[i2], 1, (bytes[i2].length-1)));
				if(help)
					Log.d(LOG_TAG, ":::>>> Len: " + bytes[i2].length + " " + HexString.bufferToHex(bytes[i2]) + ", " + (i2+1));
				len += bytes[i2].length;
			}
			
			if(help)
				Log.d(LOG_TAG, "Total Len: " + len );
			
			if(help)
				Log.d(LOG_TAG, "");
			if(help)
				Log.d(LOG_TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if(help)
				Log.d(LOG_TAG, "");
			
			// combines is the number of lines per frame. With 1, a single line goes out in one
			// frame, and otherwise every line gets a frame of its own.
			int combines = 1;
			
			if(bytes.length <= combines)
			{
				ByteBuffer bBuffer = new ByteBuffer();
				for (int iDataIx = 0; iDataIx < bytes.length; iDataIx++)
					bBuffer.appendBytes(bytes[iDataIx]);
				
				packet = frameBytes(bBuffer.getBuffer());
				
				if(help)
					Log.d(LOG_TAG, ">>>>>>>>>> " + HexString.bufferToHex(packet));
			
				byte[][] singlePacket = new byte[1][];
				singlePacket[0] = packet;
				avail = sendCommands(singlePacket); //send the command data present in the buffer
				
				return avail;
			}
			else
			{
				if(help)
					Log.d(LOG_TAG, ":::>>> Multiple Packets: " + bytes.length + " Total Length: " + len);
			
				// limit is the frame count, rounded up: lines / combines, plus one when there is a
				// remainder.
				int quotient = bytes.length/combines;
				int remainder = bytes.length%combines;
				int limit = remainder > 0 ? quotient + 1 : quotient;

				if(help)
					Log.d(LOG_TAG, ":::>>> q:" + quotient + ", r:" + remainder + ", lim:" + limit );
				
				byte[][] comb = new byte[limit][];
				ByteBuffer bBuffer = new ByteBuffer();
				String tempStr= "";
				
				int jx = 0;
				bBuffer.appendBytes(bytes[0]);
				int iTotalLength = 0;
				
				for(int ix=0; ix<bytes.length; ix++){
					if(ix == 0){
						// the first line is already in the buffer
					}
					else{
						tempStr = tempStr.concat(String.format(" i:%3d", ix));
						
						if((ix % combines) == 0){
							jx++;
							
							comb[jx-1] = bBuffer.getBuffer();
							
							tempStr = tempStr.concat(String.format(" >r:%2d Len: %d\n", remainder, comb[jx-1].length));
							String tempStrAll = "";
							tempStrAll = tempStrAll.concat("<" + new String(comb[jx-1]) + ">");
							iTotalLength += comb[jx-1].length;
							
							comb[jx-1] = frameBytes(comb[jx-1]);
							
							if(help)
								Log.d(LOG_TAG, ">> " + tempStr + ", cmdLen: " + comb[jx-1].length);
								
							if(help)
								Log.i(LOG_TAG, ">> " + tempStrAll);
								
							tempStr = "";
							
							bBuffer = new ByteBuffer();
						
						}
						
						bBuffer.appendBytes(bytes[ix]);
						
						if(ix == (bytes.length-1)){
							jx++;
							comb[jx-1] = bBuffer.getBuffer();
							tempStr = tempStr.concat(String.format(" >r:%2d Len: %d\n", remainder, comb[jx-1].length));
							String tempStrAll = "";
							tempStrAll = tempStrAll.concat("<" + new String(comb[jx-1]) + ">");
							
							iTotalLength += comb[jx-1].length;
							
							comb[jx-1] = frameBytes(comb[jx-1]);
							
							if(help)
								Log.d(LOG_TAG, ">> " + tempStr + ", cmdLen: " + comb[jx-1].length);
							
							if(help)
								Log.i(LOG_TAG, ">> " + tempStrAll);
							
							tempStr = "";
							
							bBuffer = new ByteBuffer();
						}
					}
				}
				
				// jx equals limit when every frame was closed as counted; the two outcomes differ
				// only in the log line.
				if(jx == limit){
					if(help)
						Log.d(LOG_TAG, ":::>>> Total Now: " + iTotalLength);
					
					if(help)
						Log.d(LOG_TAG, ":::>>> Everthing looks ok....! " + jx);
				}
				else{
					if(help)
						Log.d(LOG_TAG, ":::>>> Everthing NOT ok....! " + jx);
				}
			
				// With combines 1 and three lines, comb holds three frames of one line each, sent
				// in order.
				return sendCommands(comb);
			}
		}
		catch(Exception excep)
		{
			excep.printStackTrace();
			return FAILURE;
		}
		
	}//ENDS
	
	//--------------------------------------------------
	//printQueueGrouped() - sends up to four lines per packet
	//
	
	private int printQueueGrouped() {
		
		// Uses the same line building as printQueueSingle, on the path for upright fonts, but up
		// to four lines share each frame.
		byte[]  packet = null;
		int 	avail;
		
		if (help) {
			Log.e(LOG_TAG, ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
		}
		
		int TotalPrintelements = printItems.size();
		
		if(printItems.isEmpty())
			return NO_DATA;
		
		if(help)
			Log.d(LOG_TAG, ">>Total Elements: " + TotalPrintelements );
		
		try	{
			String[] lines;
			String[] lines2;
			byte[] packet1;
		
			ArrayList lineCommands = new ArrayList();
				
			for (int i = 0; i < printItems.size(); i++) {
				
				if(help)
					Log.d(LOG_TAG, ">>> ");

				PrintItem printItem = printItems.get(i);
				
				byte fontByte = printItem.font;

				if (!printItem.isText) {
					
						packet1 = prependByte(fontByte, printItem.binaryData);
						lineCommands.add(packet1);
						
						if(help)
							Log.d(LOG_TAG, ">>> >> > CONTINUING DUE TO BINARY DATA ");
				
						continue;
				}
				
				lines = printItem.text.split("\n", -1);	
				
				boolean smallFont = printItem.smallFont;
				boolean reversed = isReversedFont(printItem.font);
				
				if(help) {
					Log.d(LOG_TAG, "     >>> Current Font <" + HexString.bufferToHex(new byte[] { fontByte }) + ">, Orientation rev: " + reversed);
				}
				
				if(!reversed) {
					
					for (int j = 0; j < lines.length; j++) {
						if (smallFont) {
							lines2 = splitFixedWidth(lines[j], 42);
						} else {
							lines2 = splitFixedWidth(lines[j], 24);
						}
						
						for (int k = 0; k < lines2.length; k++) {
							
							packet1 = prependByte(fontByte, lines2[k].getBytes());
							if(help)
								Log.d(LOG_TAG, ">>> >> > " + lines2[k]);
							
							lineCommands.add(packet1);
							if(help)
								Log.d(LOG_TAG, ">>> " + HexString.bufferToHex(packet1));
						}
					}
					
				}
				
				else {
					
					// reversed fonts: lines are added last to first
					for (int j = (lines.length - 1); j >= 0; j--) {
						if (smallFont) {
							lines2 = splitFixedWidth(lines[j], 42);
						} else {
							lines2 = splitFixedWidth(lines[j], 24);	
						}
						
						for (int k = (lines2.length - 1); k >= 0; k--) {
							
							packet1 = prependByte(fontByte, lines2[k].getBytes());
							if(help)
								Log.d(LOG_TAG, "<<< << < " + lines2[k]);
							
							lineCommands.add(packet1);
							if(help)
								Log.d(LOG_TAG, "<<< " + HexString.bufferToHex(packet1));
						}
					}
				}
			}
			
			if(help)
				Log.d(LOG_TAG, "");
			if(help)
				Log.d(LOG_TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if(help)
				Log.d(LOG_TAG, "");
			
			byte[][] bytes;
			bytes = new byte[lineCommands.size()][];
			for(int i2=0; i2<lineCommands.size(); i2++){
				bytes[i2] = (byte[]) lineCommands.get(i2);
				if(help)
					Log.d(LOG_TAG, "===>>> <" + i2 + ">: " + new String (bytes[i2], 1, (bytes[i2].length-1)));
			}
			
			if(help)
				Log.e(LOG_TAG, "--------------------------------------------------------------------");
			
			int len = 0;
			for (int i2 = 0; i2<bytes.length; i2++) {
				
				if(help)
					Log.d(LOG_TAG, "===>>> <" + i2 + ">: " + new String (bytes[i2], 1, (bytes[i2].length-1)));
				if(help)
					Log.d(LOG_TAG, ":::>>> Len: " + bytes[i2].length + " " + HexString.bufferToHex(bytes[i2]) + ", " + (i2+1));
				len += bytes[i2].length;
			}
			
			if(help)
				Log.d(LOG_TAG, "Total Len: " + len );
			
			if(help)
				Log.d(LOG_TAG, "");
			if(help)
				Log.d(LOG_TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if(help)
				Log.d(LOG_TAG, "");
			
			int combines = 4;
			
			if(bytes.length <= combines)
			{
				ByteBuffer bBuffer = new ByteBuffer();
				for (int iDataIx = 0; iDataIx < bytes.length; iDataIx++)
					bBuffer.appendBytes(bytes[iDataIx]);
				
				packet = frameBytes(bBuffer.getBuffer());
				
				if(help)
					Log.d(LOG_TAG, ">>>>>>>>>> " + HexString.bufferToHex(packet));
			
				byte[][] singlePacket = new byte[1][];
				singlePacket[0] = packet;
				avail = sendCommands(singlePacket); //send the command data present in the buffer
				
				return avail;
			}
			else
			{
				if(help)
					Log.d(LOG_TAG, ":::>>> Multiple Packets: " + bytes.length + " Total Length: " + len);
			
				int quotient = bytes.length/combines;
				int remainder = bytes.length%combines;
				int limit = remainder > 0 ? quotient + 1 : quotient;

				if(help)
					Log.d(LOG_TAG, ":::>>> q:" + quotient + ", r:" + remainder + ", lim:" + limit );
				
				byte[][] comb = new byte[limit][];
				ByteBuffer bBuffer = new ByteBuffer();
				String tempStr= "";
				
				int jx = 0;
				bBuffer.appendBytes(bytes[0]);
				int iTotalLength = 0;
				
				for(int ix=0; ix<bytes.length; ix++){
					if(ix == 0){
						// the first line is already in the buffer
					}
					else{
						tempStr = tempStr.concat(String.format(" i:%3d", ix));
						
						if((ix % combines) == 0){
							jx++;
						
							comb[jx-1] = bBuffer.getBuffer();
							
							tempStr = tempStr.concat(String.format(" >r:%2d Len: %d\n", remainder, comb[jx-1].length));
							String tempStrAll = "";
							tempStrAll = tempStrAll.concat("<" + new String(comb[jx-1]) + ">");
							iTotalLength += comb[jx-1].length;
							comb[jx-1] = frameBytes(comb[jx-1]);
							
							if(help)
								Log.d(LOG_TAG, ">> " + tempStr + ", cmdLen: " + comb[jx-1].length);
								
							if(help)
								Log.i(LOG_TAG, ">> " + tempStrAll);
								
							tempStr = "";
							
							bBuffer = new ByteBuffer();
						
						}
						
						bBuffer.appendBytes(bytes[ix]);
						
						if(ix == (bytes.length-1)){
							jx++;
							comb[jx-1] = bBuffer.getBuffer();
							tempStr = tempStr.concat(String.format(" >r:%2d Len: %d\n", remainder, comb[jx-1].length));
							String tempStrAll = "";
							tempStrAll = tempStrAll.concat("<" + new String(comb[jx-1]) + ">");
							
							iTotalLength += comb[jx-1].length;
							
							comb[jx-1] = frameBytes(comb[jx-1]);
							
							if(help)
								Log.d(LOG_TAG, ">> " + tempStr + ", cmdLen: " + comb[jx-1].length);
							
							if(help)
								Log.i(LOG_TAG, ">> " + tempStrAll);
							
							tempStr = "";
							
							bBuffer = new ByteBuffer();
						}
					}
				}
				
				if(jx == limit){
					if(help)
						Log.d(LOG_TAG, ":::>>> Total Now: " + iTotalLength);
					
					if(help)
						Log.d(LOG_TAG, ":::>>> Everthing looks ok....! " + jx);
				}
				else{
					if(help)
						Log.d(LOG_TAG, ":::>>> Everthing NOT ok....! " + jx);
				}
			
				return sendCommands(comb);
			}
		}
		catch(Exception excep)
		{
			excep.printStackTrace();
			return FAILURE;
		}
		
	}//ENDS
	
	/**
	 * Sends each queued item as its own batch of frames built by getPrintCommands, four pieces per
	 * frame, and stops at the first non-SUCCESS status. The pieces are unpadded and newlines are
	 * not split. Any exception gives FAILURE.
	 */
	private int printQueue()
    {
	    int size = printItems.size();
		int status = 0;
		PrintItem printItem;
		int i;

		if (printItems.isEmpty()) 
		{
			if (help) 
			{
				Log.e(LOG_TAG, " NO DATA IN VECTOR");
			}
			
			return NO_DATA;
		}

		if (help) 
		{
			Log.e(LOG_TAG, " loop to print Total size : " + size);
		}
			
		for (i = 0; i < size; i++)
		{
			try {
				if (help) 
				{
					Log.d(LOG_TAG, "Going to getPrintCommands");
				}
				if (help) 
				{
					Log.e(LOG_TAG, "Packet Index Value: " + i);
				}
				
				printItem = printItems.elementAt(i);

				packets = getPrintCommands(printItem.text, printItem.font, (byte) 4, printItem.smallFont);

				status = sendCommands(packets); 		// send the command data
														// present in the buffer
				if (help)
					Log.d(LOG_TAG, "Packet loop to print : " + status);

				if (status != SUCCESS) 
				{
					return status;
				}
			} 
			catch (Exception e1) 
			{
				if (help) 
				{
					Log.d(LOG_TAG, "Exception is in loopToPrint " + e1);
				}
				
				if (help)
					e1.printStackTrace();
				
				return FAILURE;
			}
		}
		
		// Records how many items were sent.
		printIndex = i;
		return SUCCESS;
	}//ENDS
	
	/**
	 * Entry used by printNCopies; returns printQueue's status unchanged.
	 */
	private int printAll()
    {	    int status;

		if (help) 
		{
			Log.d(LOG_TAG, "Inside handle Printing");
		}
		
		status = printQueue();

		if (help) {
			Log.d(LOG_TAG, "loop inside" + status);
		}
		
		return status;
	}//ENDS
	
	  int max3 (int a, int b, int c)
	  {
	    int max = (a > b) ? a : b;
	    max = (max > c) ? max : c;

	    return max;
	  }

	  int min3 (int a, int b, int c)
	  {
	    int min = (a < b) ? a : b;
	    min = (min < c) ? min : c;

	    return min;
	  }

	  // average of the largest and smallest value
	  int midrangeOf3 (int a, int b, int c)
	  {
	    // Average of the largest and smallest channel, rounded down: 200, 100 and 50 give 125.
	    int max = max3 (a, b, c);
	    int min = min3 (a, b, c); 
	    return (max+min)/2;
		  }//ENDS

	  /**
	   * Converts a BMP file into packets for later printing by iBmpPrint(byte[][]), without
	   * sending anything. It returns null when checkDevice fails, the file cannot be opened, the
	   * header is rejected or the conversion fails, and returnCode then holds the reason. It does
	   * not check Setup.isLicensed.
	   */
	  public byte[][] bGenerateBmpPackets(File fBmpFile) 
	  							{
		if (help)
		{
			Log.e(LOG_TAG, "bGenerateBmpPackets");
		}

		//declarations and initializations
		byte[][] bBmpPackets = null;
		int iIsDeviceSupport;
		
		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}			
		}
		
		iIsDeviceSupport = checkDevice();
		
		if (iIsDeviceSupport != SUCCESS)
		{
			returnCode = iIsDeviceSupport;
		}
		else
		{			
			InputStream isTemp = null;
			try {
				isTemp = new FileInputStream(fBmpFile);

				} 
			
			catch (Exception e) 
			{
					e.printStackTrace();
					returnCode = BMP_FILE_ERROR;
					return bBmpPackets;
			}

			
			if (readBmpHeader(null, isTemp) == false) 
			{
				try { isTemp.close(); } catch (Exception e) { }
				returnCode = BMP_FILE_ERROR;
			} 
			else 
			{
				try 
				{
					bBmpPackets = convertBitmapToPackets(null, isTemp);
					if (help)
						Log.d(LOG_TAG, "bGetBmpSavedPackets....1:\n" + bBmpPackets.length);
				} 
				catch (NullPointerException E) 
				{
					returnCode = FAILURE;
				}
			}
		}
		
		return bBmpPackets;
		} // ENDS


	// ****************************** Public API calls ********************//

	/**
	 * <h1>Add text to the printing queue</h1>
	 * <p>
	 * Add text to the printing queue. The text will have the font style and
	 * size defined by the font parameter (one of the FONT_ constants).
	 * </p>
	 * 
	 * @param {byte}
	 *            font style setting for the text data
	 * @param {String}
	 *            text data to be printed
	 * @return {int} SUCCESS if successful, else PARAM_ERROR,
	 *         FONT_ORIENTATION_MISMATCH, DEMO_VERSION or a device check error
	 */
	
	public int iAddData(byte bFont, String stTextData) {
			// Checks run in this order: license, stream refresh, empty text (PARAM_ERROR without
			// touching the device), checkDevice, then the font range. The selector is mapped to
			// its wire font byte and line width, and the item is queued only if its orientation
			// matches the last queued item. On success the method returns the SUCCESS that
			// checkDevice left in iRetValue.
			int fontFlag = 0;

			if (help) {
				Log.d(LOG_TAG, "iPrinterAddData");
			}			
			
			if(!setup.isLicensed()){
				return DEMO_VERSION;
			}
			
			if (setup.isStreamChanged()) // if the io streams have been changed re initialize
			{
				if (setup.hasValidStreams())
				{
					reinitStreams();
				}			
			}
			

			// return code and int variable
			int iRetValue = 0;

			if (stTextData == null || stTextData.length() == 0) {
				iRetValue = PARAM_ERROR;
					
			} else {

				// Check whether DEVICE is READY TO PRINT !.

				iRetValue = checkDevice();

				if (iRetValue != SUCCESS) {
					return iRetValue;
				}

				else {

					if (bFont < 1 || bFont > 16) 
					{
						iRetValue = PARAM_ERROR;
					} 	
					else 
					{

						boolean isSmallFont = false;
						if (bFont == FONT_LARGE_NORMAL) // 1
						{
							isSmallFont = false;
							// fontFlag is an int, so (byte) 0x90 is stored sign-extended as -112;
							// the (byte) cast when it goes into the PrintItem restores 0x90.
							fontFlag = (byte) 0x90;
						}

						else if (bFont == FONT_LARGE_BOLD) // 2
						{
							isSmallFont = false;
							fontFlag = ((byte) 0x91);
						}

						else if (bFont == FONT_SMALL_NORMAL) // 3
						{
							isSmallFont = true;
							fontFlag = ((byte) 0x92);
						}

						else if (bFont == FONT_SMALL_BOLD) // 4
						{
							isSmallFont = true;
							fontFlag = ((byte) 0x93);
						}

						else if (bFont == FONT_UL_LARGE_NORMAL) // 5
						{
							isSmallFont = false;
							fontFlag = ((byte) 0x94);
						}

						else if (bFont == FONT_UL_LARGE_BOLD) // 6
						{
							isSmallFont = false;
							fontFlag = ((byte) 0x95);
						}

						else if (bFont == FONT_UL_SMALL_NORMAL) // 7
						{
							isSmallFont = true;
							fontFlag = ((byte) 0x96);
						}

						else if (bFont == FONT_UL_SMALL_BOLD) // 8
						{
							isSmallFont = true;
							fontFlag = ((byte) 0x97);
						}

						else if (bFont == FONT_180_LARGE_NORMAL) // 9
						{
							isSmallFont = false;
							fontFlag = ((byte) 0xD0);
						}

						else if (bFont == FONT_180_LARGE_BOLD) // 10
						{
							isSmallFont = false;
							fontFlag = ((byte) 0xD1);
						}

						else if (bFont == FONT_180_SMALL_NORMAL) // 11
						{
							isSmallFont = true;
							fontFlag = ((byte) 0xD2);
						}

						else if (bFont == FONT_180_SMALL_BOLD) // 12
						{
							isSmallFont = true;
							fontFlag = ((byte) 0xD3);
						}

						else if (bFont == FONT_180_UL_LARGE_NORMAL) // 13
						{
							isSmallFont = false;
							fontFlag = ((byte) 0xD4);
						}

						else if (bFont == FONT_180_UL_LARGE_BOLD) // 14
						{
							isSmallFont = false;
							fontFlag = ((byte) 0xD5);
						}

						else if (bFont == FONT_180_UL_SMALL_NORMAL) // 15
						{
							isSmallFont = true;
							fontFlag = ((byte) 0xD6);
						}

						else if (bFont == FONT_180_UL_SMALL_BOLD) // 16
						{
							isSmallFont = true;
							fontFlag = ((byte) 0xD7);
						} else {
							iRetValue = PARAM_ERROR;
							return iRetValue;
						}

						PrintItem printItem = new PrintItem();
						printItem.font = (byte) fontFlag;
						printItem.text = stTextData;
						printItem.smallFont = isSmallFont;
						printItem.isText = true;

						if (help) {
							Log.d(LOG_TAG, "Added data : \n" + stTextData);
						}

						// -------------- APPENDDATA START ----------

						if (!printItems.isEmpty()) {
							// Comparing only with the last item is enough, because every earlier
							// item passed the same test; printCopies relies on this when it
							// decides the print path from item 0.
							int last = printItems.size() - 1;
							boolean lastRev = isReversedFont(printItems.get(last).font);
							boolean currRev = isReversedFont(printItem.font);

							if (lastRev != currRev) {

								if (help) {
									Log.d(LOG_TAG, "ORIENTATION MISMATCH");
								}

								iRetValue = FONT_ORIENTATION_MISMATCH;
								printItem = null;
								return iRetValue;
							} else {
								if (help) {
									Log.d(LOG_TAG, "-------- SAME ORIENTATION ---------");
								}
							}
						}

						// -------------- APPENDDATA END ----------

						printItems.addElement(printItem);
						printItem = null;

					}
			}

		}

			return iRetValue;
		}
	
	
	/**
	 * <h1>Add binary data to the printing queue</h1>
	 * <p>
	 * Add binary data to the printing queue. The font parameter (one of the
	 * FONT_ constants) selects the line width: at most 42 bytes for small
	 * fonts and 24 bytes for large fonts. Shorter data is padded with spaces.
	 * </p>
	 * 
	 * @param {byte}
	 *            font style setting for the data
	 * @param {byte[]}
	 *            binary data to be printed
	 * @return {int} SUCCESS if successful, else PARAM_ERROR, FAILURE,
	 *         LIMIT_EXCEEDED or FONT_ORIENTATION_MISMATCH
	 */

	public int iAddData(byte bFont, byte[] bBinaryData) {

		// Queues one fixed-width binary line. Unlike the text overload it checks neither the
		// license nor the device, and an out-of-range font gives FAILURE rather than PARAM_ERROR.
		// Data longer than the font's line width returns LIMIT_EXCEEDED, the initial value of
		// iRetValue.
		int iRetValue = LIMIT_EXCEEDED;

		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}			
		}
		
		if (bBinaryData == null || bBinaryData.length == 0) {
			iRetValue = PARAM_ERROR;
			return iRetValue;
		}

		if (help) {
			Log.d(LOG_TAG, "printer mode add text");
		}

		if (bFont < 1 || bFont > 16) {
			iRetValue = FAILURE;
		}

		else {

			boolean isSmallFont = false;
			if (bFont == FONT_LARGE_NORMAL) // 1
			{
				isSmallFont = false;
				fontCode = ((byte) 0x90);
			}

			else if (bFont == FONT_LARGE_BOLD) // 2
			{
				isSmallFont = false;
				fontCode = ((byte) 0x91);
			}

			else if (bFont == FONT_SMALL_NORMAL) // 3
			{
				isSmallFont = true;
				fontCode = ((byte) 0x92);
			}

			else if (bFont == FONT_SMALL_BOLD) // 4
			{
				isSmallFont = true;
				fontCode = ((byte) 0x93);
			}

			else if (bFont == FONT_UL_LARGE_NORMAL) // 5
			{
				isSmallFont = false;
				fontCode = ((byte) 0x94);
			}

			else if (bFont == FONT_UL_LARGE_BOLD) // 6
			{
				isSmallFont = false;
				fontCode = ((byte) 0x95);
			}

			else if (bFont == FONT_UL_SMALL_NORMAL) // 7
			{
				isSmallFont = true;
				fontCode = ((byte) 0x96);
			}

			else if (bFont == FONT_UL_SMALL_BOLD) // 8
			{
				isSmallFont = true;
				fontCode = ((byte) 0x97);
			}

			else if (bFont == FONT_180_LARGE_NORMAL) // 9
			{
				isSmallFont = false;
				fontCode = ((byte) 0xD0);
			}

			else if (bFont == FONT_180_LARGE_BOLD) // 10
			{
				isSmallFont = false;
				fontCode = ((byte) 0xD1);
			}

			else if (bFont == FONT_180_SMALL_NORMAL) // 11
			{
				isSmallFont = true;
				fontCode = ((byte) 0xD2);
			}

			else if (bFont == FONT_180_SMALL_BOLD) // 12
			{
				isSmallFont = true;
				fontCode = ((byte) 0xD3);
			}

			else if (bFont == FONT_180_UL_LARGE_NORMAL) // 13
			{
				isSmallFont = false;
				fontCode = ((byte) 0xD4);
			}

			else if (bFont == FONT_180_UL_LARGE_BOLD) // 14
			{
				isSmallFont = false;
				fontCode = ((byte) 0xD5);
			}

			else if (bFont == FONT_180_UL_SMALL_NORMAL) // 15
			{
				isSmallFont = true;
				fontCode = ((byte) 0xD6);
			}

			else if (bFont == FONT_180_UL_SMALL_BOLD) // 16
			{
				isSmallFont = true;
				fontCode = ((byte) 0xD7);
			}

			smallFontText = isSmallFont;

			if ((isSmallFont == true && bBinaryData.length > 42) || (isSmallFont == false && bBinaryData.length > 24)) {
				return iRetValue;
			}

			else {

				PrintItem printItem = new PrintItem();
				printItem.font = fontCode;

				// The line is prefilled with spaces and the data is copied over its start: 10
				// bytes in a large font give those 10 bytes followed by 14 spaces.
				String small = "                                          "; // 42spaces
				String big = "                        "; // 24spaces

				byte[] bArray42b = small.getBytes();
				byte[] bArray24b = big.getBytes();

				if (smallFontText) {
					if (help) {
						Log.d(LOG_TAG, "Binary Small Font 42");
					}

					printItem.binaryData = new byte[42];
					System.arraycopy(bArray42b, 0, printItem.binaryData, 0, 42);

				} else {
					if (help) {
						Log.d(LOG_TAG, "Binary Small Font 24");
					}

					printItem.binaryData = new byte[24];
					System.arraycopy(bArray24b, 0, printItem.binaryData, 0, 24);
				}

				System.arraycopy(bBinaryData, 0, printItem.binaryData, 0, bBinaryData.length);

				printItem.smallFont = smallFontText;
				printItem.isText = false;

				if (help) {
					Log.d(LOG_TAG, "Added BIN data : \n" + HexString.bufferToHex(bBinaryData));
				}

				// -------------- APPENDDATA START ----------

				if (!printItems.isEmpty()) {
					int last = printItems.size() - 1;
					boolean lastRev = isReversedFont(printItems.get(last).font);
					boolean currRev = isReversedFont(printItem.font);

					if (lastRev != currRev) {
						if (help) {
							Log.d(LOG_TAG, "ORIENTATION MISMATCH");
						}

						iRetValue = FONT_ORIENTATION_MISMATCH;
						printItem = null;
						return iRetValue;
					} else {
						if (help) {
							Log.d(LOG_TAG, "-------- SAME ORIENTATION ---------");
						}
					}
				}

				// -------------- APPENDDATA END ----------

				printItems.addElement(printItem);
				printItem = null;

				iRetValue = SUCCESS;
			}

		}

		return iRetValue;
	}

	/**
	 * <p>
	 * Prints the specified string as a barcode of the specified barcode type.
	 * </p>
	 * 
	 * @param {byte}
	 *            barcode type (one of the BARCODE_ constants)
	 * @param {String}
	 *            data to be printed as a barcode
	 * 
	 * @return {int} an integer indicating the printer status<br>
	 *         <br>
	 */

	public int iBarcodePrint(byte bBarcodeType, String stData) {
		// Runs the license, stream refresh and device checks, then calls printBarcode on the
		// instance streams; null streams give FAILURE.
		int iRet;
		
		if(!setup.isLicensed()){
			return DEMO_VERSION;
		}
		
		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}			
		}
		
		iRet = checkDevice();

		if (iRet != SUCCESS) {
			return iRet;
		}

		else {

			if (inStream != null && outStream != null) {
				iRet = printBarcode(outStream, inStream, bBarcodeType, stData);
			} else
				iRet = FAILURE;
		}

		return iRet;
	}

	/**
	 * <p>
	 * Returns the status of the last library call.
	 * </p>
	 * 
	 * @return {int} status code of the last call <br>
	 * 
	 */
	public int iGetReturnCode() {

		// The String-returning calls, bGenerateBmpPackets, the timeout task and several helpers
		// write this value. Many int-returning calls store a code here only on a timeout and
		// otherwise report through their return value.
		return this.returnCode;
	}

	/**
	 * <p>
	 * Prints a bitmap file. Only 24 or 32 bit bitmaps of 384 pixels width are
	 * supported.
	 * </p>
	 * 
	 * @param {File}
	 *            bitmap file
	 * @return {int} an integer indicating the printer status<br>
	 */
	
	public int iBmpPrint(File fBmpFile) {
		// The opened FileInputStream is handed on, and the bitmap helpers close it once they are
		// done with it.
		int iIsDeviceSupport;
		
		if(!setup.isLicensed()){
			return DEMO_VERSION;
		}
		
		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}			
		}

		iIsDeviceSupport = checkDevice();

		if (iIsDeviceSupport != SUCCESS) {
			return iIsDeviceSupport;
		}

		else {

			if (inStream != null && outStream != null) {
				InputStream isTemp = null;
				try {

					isTemp = new FileInputStream(fBmpFile);

				} catch (Exception e) {
					e.printStackTrace();
					return BMP_FILE_ERROR;
				}

				iIsDeviceSupport = printBitmapStream(outStream, isTemp, false);
			}

			else
				iIsDeviceSupport = FAILURE;

		}

		return iIsDeviceSupport;

	}

	/**
	 * <p>
	 * Prints a bitmap from the raw resources of the application. Only 24 or
	 * 32 bit bitmaps of 384 pixels width are supported.
	 * </p>
	 * 
	 * @param {Context}
	 *            context of the application
	 * @param {int}
	 *            raw resource id of the bitmap
	 * @return {int} an integer indicating the printer status<br>
	 */

	public int iBmpPrint(Context contextOfApp, int iResId) {
		// Same flow as the file version, except the bitmap is read from a raw resource; a resource
		// that cannot be opened gives BMP_FILE_ERROR.
		int iIsDeviceSupport;
		
		if(!setup.isLicensed()){
			return DEMO_VERSION;
		}
		
		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}			
		}

		iIsDeviceSupport = checkDevice();

		if (iIsDeviceSupport != SUCCESS) {
			return iIsDeviceSupport;
		}

		else {

			InputStream isTemp = null;

			if (inStream != null && outStream != null) {

				try {
					if (help) {
						Log.d(LOG_TAG, "Extracting the resourse");
					}

					isTemp = contextOfApp.getResources().openRawResource(iResId);

					if (help) {
						Log.d(LOG_TAG, "Resourse extracted");
					}

				} catch (Exception excep) {
					if (help) {
						Log.d(LOG_TAG, "Resource not found");
					}

					return BMP_FILE_ERROR;
				}

				iIsDeviceSupport = printBitmapStream(outStream, isTemp, false);
			}

			else
				iIsDeviceSupport = FAILURE;

		}

		return iIsDeviceSupport;
	}

	/**
	 * <p>
	 * Prints a bitmap read from the given input stream. Only 24 or 32 bit
	 * bitmaps of 384 pixels width are supported.
	 * </p>
	 * 
	 * @param {InputStream}
	 *            stream with the bitmap data
	 * @return {int} an integer indicating the printer status<br>
	 */

	public int iBmpPrint(InputStream isBmpDataInpStream) {
		// The caller's stream is read to its end and closed by the bitmap helpers.
		int iIsDeviceSupport;

		if(!setup.isLicensed()){
			return DEMO_VERSION;
		}

		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}
		}

		iIsDeviceSupport = checkDevice();

		if (iIsDeviceSupport != SUCCESS) {
			return iIsDeviceSupport;
		}

		else {

			if (inStream != null && outStream != null) {
				iIsDeviceSupport = printBitmapStream(outStream, isBmpDataInpStream, false);
			}

			else
				iIsDeviceSupport = FAILURE;

		}

		return iIsDeviceSupport;
	}

	/**
	 * <p>
	 * Prints bitmap packets created earlier with bGenerateBmpPackets.
	 * </p>
	 * 
	 * @param {byte[][]}
	 *            saved bitmap packets
	 * @return {int} an integer indicating the printer status<br>
	 */

	public int iBmpPrint(byte[][] bSavedBmpPackets) {
		// Sends packets from bGenerateBmpPackets without the stale-input drain that the other
		// print calls perform. Null streams or packets give PARAM_ERROR before the device check is
		// made.
		int iIsDeviceSupport;

		if(!setup.isLicensed()){
			return DEMO_VERSION;
		}

		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}
		}

		if (inStream != null && outStream != null && bSavedBmpPackets != null) {
			iIsDeviceSupport = checkDevice();

			if (iIsDeviceSupport == SUCCESS) {
				iIsDeviceSupport = sendPackets(outStream, inStream, bSavedBmpPackets);
			}
		} else {
			iIsDeviceSupport = PARAM_ERROR;
		}

		return iIsDeviceSupport;
	}

	/**
	 * <p>
	 * Runs the printer diagnose command.
	 * </p>
	 * 
	 * @return {int} an integer indicating the printer status<br>
	 */

	public int iDiagnose() {
		// Runs the diagnose command; unlike most calls it does not check Setup.isLicensed.
		int iIsDeviceSupport;

		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}
		}

		iIsDeviceSupport = checkDevice();

		if (iIsDeviceSupport == SUCCESS) {
			if (inStream != null && outStream != null) {
				iIsDeviceSupport = sendDiagnose(outStream, inStream);
			} else {
				iIsDeviceSupport = FAILURE;
			}
		}

		return iIsDeviceSupport;
	}

	/**
	 * <p>
	 * Prints a bitmap file in grayscale using dithering. Only 24 or 32 bit
	 * bitmaps of 384 pixels width are supported.
	 * </p>
	 * 
	 * @param {File}
	 *            bitmap file
	 * @return {int} an integer indicating the printer status<br>
	 */

	
	public int iGrayscalePrint(File fBmpFile) {
		// The grayscale calls pass toDither as true, so the image goes through the 3 x 3 dithering
		// path instead of the fixed threshold.
		int iIsDeviceSupport;
		
		if(!setup.isLicensed()){
			return DEMO_VERSION;
		}
		
		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}			
		}

		iIsDeviceSupport = checkDevice();

		if (iIsDeviceSupport != SUCCESS) {
			return iIsDeviceSupport;
		}

		else {

			InputStream isTemp = null;

			if (inStream != null && outStream != null) {

				try {
					isTemp = new FileInputStream(fBmpFile);

				} catch (Exception e) {
					e.printStackTrace();
					return BMP_FILE_ERROR;
				}

				iIsDeviceSupport = printBitmapStream(outStream, isTemp, true);
			}

			else
				iIsDeviceSupport = FAILURE;

		}

		return iIsDeviceSupport;

	}

	/**
	 * <p>
	 * Prints a bitmap from the raw resources of the application in grayscale
	 * using dithering.
	 * </p>
	 * 
	 * @param {Context}
	 *            context of the application
	 * @param {int}
	 *            raw resource id of the bitmap
	 * @return {int} an integer indicating the printer status<br>
	 */

	
	public int iGrayscalePrint(Context contextOfApp, int iResId) {
		// Dithered print of a raw resource; a resource that cannot be opened gives BMP_FILE_ERROR.
		int iIsDeviceSupport;
		
		if(!setup.isLicensed()){
			return DEMO_VERSION;
		}
		
		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}			
		}

		iIsDeviceSupport = checkDevice();

		if (iIsDeviceSupport != SUCCESS) {
			return iIsDeviceSupport;
		}

		else {

			InputStream isTemp = null;

			if (inStream != null && outStream != null) {

				try {
					if (help) {
						Log.d(LOG_TAG, "Extracting the resourse");
					}

					isTemp = contextOfApp.getResources().openRawResource(iResId);

					if (help) {
						Log.d(LOG_TAG, "Resourse extracted");
					}

				} catch (Exception excep) {
					if (help) {
						Log.d(LOG_TAG, "Resource not found");
					}

					return BMP_FILE_ERROR;
				}

				iIsDeviceSupport = printBitmapStream(outStream, isTemp, true);
			}

			else
				iIsDeviceSupport = FAILURE;

		}

		return iIsDeviceSupport;
	}

	/**
	 * <p>
	 * Prints a bitmap read from the given input stream in grayscale using
	 * dithering.
	 * </p>
	 * 
	 * @param {InputStream}
	 *            stream with the bitmap data
	 * @return {int} an integer indicating the printer status<br>
	 */

	public int iGrayscalePrint(InputStream isBmpDataInpStream) {
		// Dithered print of the caller's stream, which the bitmap helpers read to its end and
		// close.
		int iIsDeviceSupport;

		if(!setup.isLicensed()){
			return DEMO_VERSION;
		}

		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}
		}

		iIsDeviceSupport = checkDevice();

		if (iIsDeviceSupport != SUCCESS) {
			return iIsDeviceSupport;
		}

		else {

			if (inStream != null && outStream != null) {
				iIsDeviceSupport = printBitmapStream(outStream, isBmpDataInpStream, true);
			}

			else
				iIsDeviceSupport = FAILURE;

		}

		return iIsDeviceSupport;
	}

	/**
	 * <p>
	 * Performs a paper feed operation.
	 * </p>
	 * 
	 * @return {int} an integer indicating the printer status<br>
	 */
	
	public int iPaperFeed() {
		// Runs the license, stream refresh and device checks, then calls sendPaperFeed.
		int iIsDeviceSupport;
		
		if(!setup.isLicensed()){
			return DEMO_VERSION;
		}
		
		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}			
		}

		iIsDeviceSupport = checkDevice();

		if (iIsDeviceSupport != SUCCESS) {
			return iIsDeviceSupport;
		}

		else {

			if (inStream != null && outStream != null) {
				iIsDeviceSupport = sendPaperFeed(outStream, inStream);
			} else {
				iIsDeviceSupport = FAILURE;
			}
		}

		return iIsDeviceSupport;
	}

	/**
	 * <p>
	 * Prints the elements in the library queue the given number of times.
	 * </p>
	 * 
	 * @param {int}
	 *            number of copies to be printed
	 * @return {int} an integer indicating the printer status<br>
	 */

	public int iStartPrinting(int iNoofPrints) {
		// Starts from FAILURE, which is what it returns when either stream is null. A copy count
		// below 1 gives PARAM_ERROR before the device check. The queue stays filled after
		// printing, so calling again prints it again until iFlushBuf empties it.
		int iIsDeviceSupport = FAILURE;
		
		if (help) {
			Log.d(LOG_TAG, "iStartPrinting");
		}
		
		if(!setup.isLicensed()){
			return DEMO_VERSION;
		}
		
		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}			
		}

		if (inStream != null && outStream != null) {
			if (iNoofPrints < 1) {
				return PARAM_ERROR;
			}

			iIsDeviceSupport = checkDevice();

			if (iIsDeviceSupport != SUCCESS) {
				return iIsDeviceSupport;
			}
			iIsDeviceSupport = printCopies(iNoofPrints);
		}
		
		return iIsDeviceSupport;
	}

	/**
	 * <p>
	 * Prints a self test of the device.
	 * </p>
	 * 
	 * @return {int} an integer indicating the printer status<br>
	 */
	
	public int iTestPrint() {
		// Runs the self-test print without checking Setup.isLicensed.
		if (help) {
			Log.e(LOG_TAG, "In the API");
		}
		
		int iIsDeviceSupport;
		
		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}			
		}

		iIsDeviceSupport = checkDevice();

		if (iIsDeviceSupport != SUCCESS) {
			return iIsDeviceSupport;
		}

		else {
			if (inStream != null && outStream != null) {
				iIsDeviceSupport = sendTestPrint(outStream, inStream);
			} else {
				iIsDeviceSupport = FAILURE;
			}
		}
		return iIsDeviceSupport;

	}

	/**
	 * <p>
	 * Clears all the elements added to the printing queue without printing
	 * them.
	 * </p>
	 * 
	 * @return {int} an integer indicating the status<br>
	 */
	
	public int iFlushBuf() {

		// Empties the queue after the license and device checks, without sending anything.
		int iIsDeviceSupport;
		
		if(!setup.isLicensed()){
			return DEMO_VERSION;
		}
		
		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}			
		}

		iIsDeviceSupport = checkDevice();

		if (iIsDeviceSupport != SUCCESS) {
			return iIsDeviceSupport;
		}

		else {
			resetPending = true;
			printItems.removeAllElements();

			if (help) {
				Log.d(LOG_TAG, "REMOVE ALL ELEMENTS CLEAR ");
			}

			iIsDeviceSupport = SUCCESS;
		}

		return iIsDeviceSupport;
	}

	/**
	 * <p>
	 * Gets the serial number of the printer.
	 * </p>
	 * 
	 * @return {String} serial number of the printer, or null on failure
	 */

	public String sGetSerialNumber() {
		// Returns null on any failure, with the reason in returnCode.
		int iIsDeviceSupport;
		String strSerialNumber = null;
		
		if (help) {
			Log.e(LOG_TAG, "In the API");
		}
		
		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}			
		}

		iIsDeviceSupport = checkDevice();

		if (iIsDeviceSupport != SUCCESS) {
			returnCode = iIsDeviceSupport;
		}

		else {
			if (inStream != null && outStream != null) {
				strSerialNumber = readSerialNumber(outStream, inStream);
			} else {
				returnCode = FAILURE;
			}
		}

		return strSerialNumber;
	}

	/**
	 * <p>
	 * Gets the firmware version of the printer.
	 * </p>
	 * 
	 * @return {String} firmware version of the printer, or null on failure
	 */
	
	public String sGetFirmwareVersion() {
		// Returns null on any failure, with the reason in returnCode; readFirmwareVersion sets
		// returnCode to SUCCESS when it succeeds.
		int iIsDeviceSupport;
		String strFirwmareNumber = null;
		
		if (help) {
			Log.e(LOG_TAG, "sGetFirmwareVersion");
		}
		
		if (setup.isStreamChanged()) // if the io streams have been changed re initialize
		{
			if (setup.hasValidStreams())
			{
				reinitStreams();
			}			
		}

		iIsDeviceSupport = checkDevice();

		if (iIsDeviceSupport != SUCCESS) {
			returnCode = iIsDeviceSupport;
		}

		else {
			if (inStream != null && outStream != null) {

				strFirwmareNumber = readFirmwareVersion(outStream, inStream);
			} else
				returnCode = FAILURE;
		}

		return strFirwmareNumber;

	}
	
	
	
	
	/**
	 * One queued print job. Text items carry text that is split into lines only at print time;
	 * binary items carry a full-width binaryData line and have isText false. font holds the wire
	 * font byte, not the public selector, and smallFont selects 42-byte lines over 24-byte ones.
	 */
	private class PrintItem {
	    public byte     font;
	    public String   text;
	    public byte[]   binaryData=null;
	    public boolean  isText = true;

	    public boolean  smallFont;
	}
	
	
	
	
	/**
	 * Background drain started by flushJunkData: it repeatedly reads and discards whatever the
	 * printer has sent until junkDone is set. Each available() and read holds the inStream lock
	 * that the command waits also take.
	 */
	private class JunkReader extends Thread
	{
		@Override
		public void run()
		{
			
			try {

				if (help) {
					Log.e(LOG_TAG, "Checking the JUNK availability.......!");
				}

				while (true) {
					int junkAvailability = 0;

					// Polls every 50 ms until bytes arrive or the drain is over.
					do {

						if (help) {
							Log.i(LOG_TAG, new StringBuilder("Check availability : ")
									.append(junkAvailability).toString());
						}
						synchronized (inStream) {
							junkAvailability = inStream.available(); // gives the number of available bytes that can be read from the input stream
						}

						if (help) {

							Log.i(LOG_TAG, "Current JUNK availabile : "

							+ junkAvailability);

						}
						SystemClock.sleep(50);

					}

					while ((junkAvailability == 0) && (junkDone == false));

					SystemClock.sleep(25);

					if (help) {
						Log.i(LOG_TAG, "toWaitForJunkAvailability: " + junkDone);
					}

					// junkDone, set by the junk task or by cancelJunkTimer, ends the thread.
					if (junkDone == true) {
						if (help) {
							Log.i(LOG_TAG,
									"Just another try to kill the thread..!");
						}

						break;
					} else {

						// Reads exactly the number of bytes reported available and throws them
						// away.
						if ((junkAvailability > 0) && (junkDone == false)) {
							byte[] junkData = new byte[junkAvailability];

							int actual = 0;
							synchronized (inStream) {
								actual = inStream.read(junkData); // discard the pending bytes
							}

							if (help) {

								Log.i(LOG_TAG,

								"Something Junk is Available.......: "

								+ junkAvailability + ", and read: " + actual);
							}

						}

						SystemClock.sleep(50);

					}
				}
			}

			catch (Exception readerExcep) {
				if (help) {
					Log.e(LOG_TAG,
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				}

				// An exception ends the drain and marks it done, so that flushJunkData stops
				// waiting.
				junkDone = true;
				readerExcep.printStackTrace();
			}

			super.run();
		}
	}
	

}

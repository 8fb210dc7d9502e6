/*
 * Sends commands to a printer over a pair of byte streams and turns its status replies into the
 * negative return codes declared at the top. Most public methods first ask setup whether the
 * license is valid, take new streams from setup when it reports a change, and run
 * checkPrinterStatus. They then build a command from one of the byte prefixes plus parameter bytes
 * and pass it to a send helper. Each send helper drops pending input, writes the command and polls
 * for a reply until it arrives or a one-shot Timer task sets the static timedOut flag, which every
 * instance shares, as it does timeoutTimer. Bitmap printing reads a 54-byte header into the
 * stream* or file* fields, packs the pixels one bit each after a dark test or 3x3 grayscale
 * dithering, and sends a line-count header before the raster. Methods without an int result leave
 * their outcome in returnCode for iGetReturnCode, and a separate thread can drain stray input for
 * a fixed 200 ms.
 */
package com.valleria.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Printer_ESC {

  // Return codes
  public static final int SUCCESS                    = 0;
  /**
   * parseStatus yields SUCCESS or one of FAILURE through PACKET_ERROR and IMPROPER_VOLTAGE; the
   * send helpers add NO_RESPONSE, and the bitmap and parameter checks add BMP_FILE_ERROR and
   * PARAM_ERROR.
   */
  public static final int FAILURE                    = -1;
  public static final int PAPER_OUT                  = -2;
  public static final int PLATEN_OPEN                = -3;
  public static final int HIGH_HEADTEMP              = -4;
  public static final int LOW_HEADTEMP               = -5;
  public static final int PACKET_ERROR               = -6;
  public static final int IMPROPER_VOLTAGE           = -7;
  public static final int NO_DATA                    = -8;
  public static final int BMP_FILE_ERROR             = -9;
  public static final int PARAM_ERROR                = -10;
  public static final int NO_RESPONSE                = -11;

  // Device Info queries
  public static final int DEVICE_SERIAL_NUMBER       = -11;
  /**
   * getDeviceInfo sends 0x02 as its selector byte for this value and 0x01 for
   * DEVICE_SERIAL_NUMBER; any other value stores PARAM_ERROR and sends nothing.
   */
  public static final int DEVICE_FIRMWARE_VERSION    = -12;

  // Paper feed units
  public static final int FEED_IN_MILLIMETER         = -36;
  /**
   * printPaperFeed sends FEED_DOTS for FEED_IN_MILLIMETER and FEED_LINES for this value, each
   * followed by a single count byte.
   */
  public static final int FEED_IN_LINES              = -37;

  // Barcode Text Position
  public static final int BARCODE_POSITION_TOP       = -13;
  /**
   * setBarcodePosition maps TOP, BOTTOM and DEFAULT to the parameter bytes 1, 2 and 0.
   */
  public static final int BARCODE_POSITION_BOTTOM    = -14;
  public static final int BARCODE_POSITION_DEFAULT   = -15;

  // Print Styles
  public static final int STYLE_UNDERLINE            = -33;
  /**
   * setPrintStyle pairs each style with its own command prefix and appends 1 to switch it on or 0
   * to switch it off.
   */
  public static final int STYLE_INVERSE              = -34;
  public static final int STYLE_REVERSE_180          = -35;

  /**
   * printBarcode maps these five types, in declaration order, to the type bytes 2, 3, 0, 1 and 4,
   * and applies its own length and character rule to each.
   */
  public static final int BARCODE_2OF5_COMPRESSED    = -21;
  public static final int BARCODE_2OF5_UNCOMPRESSED  = -22;
  public static final int BARCODE_3OF9_COMPRESSED    = -24;
  public static final int BARCODE_3OF9_UNCOMPRESSED  = -25;
  public static final int BARCODE_EAN13_STANDARD     = -26;
  /**
   * setFontProperties maps FONT_DEFAULT_16X16, FONT_DEFAULT_8X16, INVERSE, REVERSE, DOUBLE_HEIGHT
   * and UNDERLINE to the parameter values 0 through 5, sent after FONT_PROPERTIES.
   */
  public static final int FONT_DEFAULT_16X16         = -27;
  public static final int FONT_DEFAULT_8X16          = -28;
  public static final int FONT_SET_INVERSE_PRINT     = -29;
  public static final int FONT_SET_REVERSE_PRINT     = -30;
  public static final int FONT_SET_DOUBLE_HEIGHT     = -31;
  public static final int FONT_SET_UNDERLINE         = -32;

  //License Specific status
  public static  final int NOT_ACTIVATED             = -50;
  /**
   * DEMO_VERSION is what a method that checks the license returns, or stores in returnCode, when
   * setup reports the license as not valid; NOT_ACTIVATED, NOT_SUPPORTED and INVALID_DEVICE_ID
   * come from checkPrinterStatus and from the emulation-mode checks.
   */
  public static  final int DEMO_VERSION              = -51;
  public static  final int NOT_SUPPORTED             = -52;
  public static  final int INVALID_DEVICE_ID         = -53;
  
  /* Control Characters */
  private static final byte HORIZONTAL_TAB[]         = { 0x09 };
  private static final byte LINE_FEED[]              = { 0x0A };
  private static final byte FORM_FEED[]              = { 0x0C };
  private static final byte CARRIAGE_RETURN[]        = { 0x0D };
  /* Manage Buffers */
  private static final byte CANCEL_BUFFER[]          = { 0x18 };
  /**
   * These command prefixes are sent either as they are or with parameter bytes appended through
   * concatBytes, and the printer answers each one with status bytes that parseStatus reads.
   */
  private static final byte DIAGNOSE[]               = { 0x10, 0x04, 0x01 };
  private static final byte PRINT_AND_RETURN[]       = { 0x1B, 0x0C };
  /* Set Font properties */
  private static final byte FONT_PROPERTIES[]        = { 0x1B, 0x21 };
  /* Bitmap Print commands */
  private static final byte BITMAP_PREFIX[]          = { 0x12, 0x56 };
  /* Underline and Line Spacing commands */
  private static final byte UNDERLINE[]              = { 0x1B, 0x2D };
  private static final byte DEFAULT_LINE_SPACING[]   = { 0x1B, 0x32 };
  private static final byte LINE_SPACING[]           = { 0x1B, 0x33 };
  /* Reset */
  private static final byte RESET[]                  = { 0x1B, 0x40, 0x1D, 0x61, 0x01 };
  /* Paper motion commands */
  private static final byte FEED_DOTS[]              = { 0x1B, 0x4A };
  private static final byte SELECT_PAGE_MODE[]       = { 0x1B, 0x4C };
  private static final byte SELECT_STANDARD_MODE[]   = { 0x1B, 0x53 };
  private static final byte PRINT_DIRECTION[]        = { 0x1B, 0x54 };

  private static final byte PAPER_SENSOR_QUERY[]     = { 0x1B, 0x76 };

  private static final byte ALIGNMENT[]              = { 0x1B, 0x61 };

  private static final byte PANEL_BUTTONS[]          = { 0x1B, 0x63, 0x35 };

  private static final byte FEED_LINES[]             = { 0x1B, 0x64 };

  private static final byte TEST_PRINT[]             = { 0x12, 0x54 };

  /* Set Font Properties */
  private static final byte REVERSE_180[]            = { 0x1B, 0x7B };

  private static final byte INVERSE[]                = { 0x1D, 0x42 };

  private static final byte BARCODE_TEXT_POSITION[]  = { 0x1D, 0x48 };

  /**
   * Followed by one selector byte in getDeviceInfo; sendCommandAndReadBytes returns the raw reply,
   * 15 bytes at most.
   */
  private static final byte DEVICE_INFO_QUERY[]      = { 0x1D, 0x49 };

  private static final byte AUTO_STATUS[]            = { 0x1D, 0x61 };

  /**
   * Followed by one height byte, which setBarcodeHeight limits to 0x78..0xFF (120 to 255).
   */
  private static final byte BARCODE_HEIGHT[]         = { 0x1D, 0x68 };

  /**
   * printBarcode sends this prefix, then the type byte, a length byte and the data bytes, all in
   * one write.
   */
  private static final byte BARCODE_PRINT[]          = { 0x1D, 0x6B };

  /**
   * Static, so all instances share one timeout Timer: startTimeoutTimer replaces it and
   * cancelTimeoutTimer cancels and clears it. A send running on another instance at the same
   * moment acts on the same Timer and the same timedOut flag.
   */
  private static Timer timeoutTimer = null;

  /**
   * Holds the last outcome for methods with no int result, such as vHorizontalTab and
   * sGetDeviceInfo; some send helpers and the timeout task also write it, and iGetReturnCode reads
   * it.
   */
  private int returnCode = 0;
  
  /* Header fields read from a bitmap stream */
  int streamBmpType = 0;
  /**
   * Set by readBmpHeaderStream. printBitmapStream reads streamWidth, streamHeight,
   * streamDataOffset and streamIs24Bit, so the header must have been read on the same instance
   * just before.
   */
  int streamBmpSize = 0;
  int streamDataOffset = 0;
  int streamHeaderSize = 0;
  int streamWidth = 0;
  int streamHeight = 0;
  int streamBitCount = 0;
  int streamImageSize = 0;
  boolean streamIs24Bit = false;

  /* Header fields read from a bitmap file */
  int fileBmpType = 0;
  /**
   * Set by readBmpHeader for printFileBitmap and kept apart from the stream fields, so the two
   * bitmap paths do not overwrite each other's header values.
   */
  int fileBmpSize = 0;
  int fileDataOffset = 0;
  int fileHeaderSize = 0;
  int fileWidth = 0;
  int fileHeight = 0;
  int fileBitCount = 0;
  int fileImageSize = 0;
  boolean fileIs24Bit = false;


  private InputStream inputStream;

  private OutputStream outputStream;

  private static final String LOG_TAG = "Acme SDK Printer-ESC";

  /**
   * Copied once from Setup.help when this class is initialized, so a later change to Setup.help is
   * not seen here; it gates most of the logging.
   */
  private static volatile boolean help = Setup.help;

  /**
   * Written by the timeout task on the Timer's thread and polled by the send loops, hence
   * volatile; each send resets it to false before it starts its timer.
   */
  private static volatile boolean timedOut = false;

  private Timer junkTimer;

  private TimerTask junkTask;

  /**
   * Drain thread started by startJunkTimer; createInterruptTask and cancelJunkTimer interrupt it
   * and set this reference to null.
   */
  private JunkFlushThread junkThread;

  private TimerTask timeoutTask;

  /**
   * How long the drain thread may run before the task from createInterruptTask stops it: 200 ms
   * from the moment it is scheduled.
   */
  private long junkTimeoutMs = 200;

  /**
   * Written by the interrupt task, by cancelJunkTimer and by the drain thread itself, and read by
   * flushJunkData's wait loop and the thread's own loop, so it is volatile.
   */
  private volatile boolean junkDone = false;

  /**
   * Poll limit for sendCommandAndReadStatus and sendCommandAndReadBytes; the timer starts only
   * after their fixed 700 ms pause, so the whole wait is about 6.7 s.
   */
  private long responseTimeoutMs = 6000;

  /**
   * As ints these mode and alignment constants are -16 through -20, values that none of the public
   * constants above uses.
   */
  private static final int STANDARD_MODE = 0xFFFFFFF0;

  private static final int PAGE_MODE     = 0xFFFFFFEF;

  private static final int ALIGN_LEFT   = 0xFFFFFFEE;

  private static final int ALIGN_CENTER = 0xFFFFFFEC;

  private static final int ALIGN_RIGHT  = 0xFFFFFFED;
  
  //Internal Data Members
  Setup setup;

  /**
   * Keeps references to the setup and to the streams used to talk to the printer.
   *
   * @param lSetup : the Setup instance that manages the device connection and license
   * @param outstream : stream to the printer
   * @param instream : stream from the printer
   */
  public Printer_ESC(Setup lSetup, OutputStream outstream, InputStream instream) throws Exception {
    // Rejects any null argument with a plain Exception before storing anything.
    if(lSetup == null || outstream == null || instream==null){
      throw new Exception("Null Parameters");
    }
    this.inputStream = instream;
    this.outputStream = outstream;
    this.setup = lSetup;
    // Clearing the streams-changed flag on setup marks these streams as current, so the
    // reinitStreams check in the public methods leaves them in place until setup reports a change
    // again.
    this.setup.setStreamsChanged(false);
  }

  /* Maps a printer status byte to a return code */
  private  int parseStatus(byte status)
  {
  	// Only 0x80 counts as SUCCESS. Six known error bytes map to their codes after the 3 s
  	// pauseAfterError; any other byte, 0x00 included, yields FAILURE at once with no pause.
  	// Example: 0x41 returns PAPER_OUT, but only after 3 s.
  	int iret = FAILURE;
  	if (status == (byte)0x80)
  	{
  		iret = SUCCESS;
  	}
  	else
  	 if (status == (byte)0x41)
  		{
  			pauseAfterError();
  			iret = PAPER_OUT;
  		}
  	else
  	 if (status == (byte)0x42)
  		{
  			pauseAfterError();
  			iret = PLATEN_OPEN;
  		}
  	else
  	 if (status == (byte)0x48)
  		{
  			pauseAfterError();
  			iret = HIGH_HEADTEMP;
  		}
  	else
  	 if (status == (byte)0x44)
  		{
  			pauseAfterError();
  			iret = LOW_HEADTEMP;
  		}
  	else
  	 if (status == (byte)0x50)
  		{
  			pauseAfterError();
  			iret = IMPROPER_VOLTAGE;
  		}
  	else
  	 if (status == (byte)0x60)
  		{
  			pauseAfterError();
  			iret = PACKET_ERROR;
  		}
    return iret;
  }

  private int quantizePixel(int g)
  {
	  // Maps a gray level to a level from 0 to 9 in bands of 24, except that 169 to 216 all give
	  // 7; anything above 240 gives 9, and anything at or below 24, negatives included, gives 0.
	  // Example: 100 lies in 97..120 and gives 4. ditherBlock sets a bit when the level is at or
	  // below a threshold, so a low (dark) level sets more bits.
	  if (g <= 24) {
		  return 0;
	  }
	  else
		  if (g > 24 && g <= 48) {
		  return 1;
	  }
	  else
		  if (g > 48 && g <= 72) {
			  return 2;
		  }
	  else
		  if (g > 72 && g <= 96) {
			  return 3;
	  }
	  else
		  if (g > 96 && g <= 120) {
			  return 4;
		  }
	  else
		  if (g > 120 && g <= 144) {
			  return 5;
		  }
	  else
		  if (g > 144 && g <= 168) {
			  return 6;
		  }
	  else
		  if (g > 168 && g <= 216) {
			  return 7;
		  }
	  else
		  if (g > 216 && g <= 240) {
			  return 8;
		  }
  	return 9;
  }

  /**
   * Turns the bitmap whose header readBmpHeaderStream has just read into 48 bytes per line, one
   * bit per pixel, and prints it: first a header packet carrying the line count, then the raster,
   * in one write for up to 60 lines and in 2880-byte chunks above that. doGrayscalePrint selects
   * 3x3 threshold dithering instead of a plain dark or light test per pixel.
   */
  private int printBitmapStream(InputStream infile, boolean doGrayscalePrint)
  {
    if(help){Log.d(LOG_TAG, ">>>>>>>>> convertAndPrintNew...");}
    int x=0, i=0, j=0, k=3;
    int rgb[]=new int[4], mask=128;
    try {
      // One bit per pixel, eight to an int entry: a 384-pixel line needs 48 entries, so 100 lines
      // give 4800.
      int data[]=new int[streamWidth*streamHeight/8];
      Log.d("Image Info", "About to start printing.......!\n");
      // A 32-bit pixel carries a fourth byte that is skipped. With a width of 384 a line is 1152
      // or 1536 bytes, both multiples of 4, so BMP line padding never occurs and the pixels can be
      // read as one continuous run.
      int bytespixel = (streamIs24Bit)?3:4;
      // Width 384 is the only width accepted; any other width closes the stream and returns
      // BMP_FILE_ERROR before anything is sent.
      if (streamWidth==384)
      {
      } 
      else 
      {
        if(help){Log.e(LOG_TAG, "File size not supported");}
        infile.close();
        return BMP_FILE_ERROR;
      }
      if(help){ Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2 >....!");}
      byte b[]=new byte[8192];
      if(help){ Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2a >....!");}
      ByteBuffer bb = new ByteBuffer();
      int read;
      // The whole rest of the stream is buffered in memory. The header reader has already consumed
      // exactly 54 bytes, so ca starts at the byte after them; pixels start at the header's data
      // offset, further on when the file has a larger info header or a colour table.
      while ((read = infile.read(b)) >= 0) 
      {
      	bb.appendBytes(b, read);
      }
      byte ca[] = bb.getBuffer();
      if (streamDataOffset > 54)
        i = streamDataOffset - 54;
      if(help){ Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2b >....!");}
      if(help){  Log.e(LOG_TAG,"Not Yet printing.......!\n"+streamIs24Bit+" , "+bytespixel);}
      // Holds one gray level per pixel, filled only on the grayscale path.
      int buffer[]=new int[streamWidth*streamHeight];
      // If the stream ends early, ca runs out, and the ArrayIndexOutOfBoundsException goes to the
      // outer catch, which closes the stream and returns FAILURE.
      while ((j<streamWidth*streamHeight))
      {
        k=streamWidth*streamHeight;
        // ca holds signed bytes, so channel values 128 to 255 arrive as -128 to -1. On the
        // threshold path, XOR with 255 leaves those negative, so a pixel sets its bit only when
        // all three channels lie in 0 to 127. The grayscale path masks with 0xff first and so sees
        // 0 to 255. Both tests treat the three channels alike, whatever their order.
        rgb[0]=ca[i++];
        rgb[1]=ca[i++];
        rgb[2]=ca[i++];
        
        i+=bytespixel-3;
        if (doGrayscalePrint==true){
  			// Gray is the midrange of the three channels, (max+min)/2; for example 200, 100, 50
  			// gives (200+50)/2 = 125.
  			buffer[j]=midrangeOfThree((rgb[0]&0xff), (rgb[1]&0xff), (rgb[2]&0xff));
  			if(buffer[j]<0) 
  				buffer[j]=0;
  			if(buffer[j]>255) 
  				buffer[j]=255;
  		} else {
  			// a dark pixel sets the bit
  			if (((rgb[0]^255)>100) && ((rgb[1]^255)>100) && ((rgb[2]^255)>100)) {
  				data[x]|=mask;
  			}
  			// The mask walks from 128 down to 1, so the leftmost of each eight pixels lands in the
  			// top bit; after bit 1 the next entry of data starts.
  			mask=mask>>1;
  			if (mask==0) {
  				x++;
  				mask=128;
  			}
  		}
        j++;
      }
      
      if(help){ Log.e(LOG_TAG,"Dither Relative Pixel Idea....! "+buffer.length);}
      if (doGrayscalePrint==true){
  			try{
  				// k is the height rounded up to a multiple of 3, so 100 lines become 102 and 99
  				// lines stay 99.
  				k=streamHeight;
  				if((streamHeight%3)!=0)
  					k+=3-(streamHeight%3);  				
  				int bytesToUse = 384;
  				// data is replaced with k lines of 48 bytes, and any line the dither loop does not
  				// fill stays 0 in the output.
  				int paddedBuffer[] = new int [k*bytesToUse];
  				data= new int [k*(bytesToUse/8)];
  				// height padded up to a multiple of 3 lines
  				System.arraycopy(buffer, 0, paddedBuffer, 0, buffer.length);
  				ByteBuffer bb1 = new ByteBuffer();
  				int z=0;
  		        // One pass per band of three lines. streamHeight/3 rounds down, so for 100 lines
  		        // the loop covers 99 of them and the bytes for the last line keep their 0.
  		        for (int itr=0;itr<streamHeight/3;itr++){
  		        	ByteBuffer bb2 = new ByteBuffer();
  		        	ByteBuffer bb3 = new ByteBuffer();
  		        	ByteBuffer bb4 = new ByteBuffer();
  		        	int rasterPOutp1 = 0, rasterPOutp2 = 0, rasterPOutp3 = 0, iLoop = 0;
  		        	// Steps across the band three pixels at a time, 128 blocks per band. z indexes
  		        	// the top-left pixel of a block in paddedBuffer, and p1..p9 are the block's
  		        	// three rows of three pixels.
  		        	for (int itx=0;itx<streamWidth;itx=itx+3){
  		        		int p1 = quantizePixel(paddedBuffer[z]);
  		        		int p2 = quantizePixel(paddedBuffer[z+1]);
  		        		int p3 = quantizePixel(paddedBuffer[z+2]);
  		        		int p4 = quantizePixel(paddedBuffer[z+bytesToUse]);
  		        		int p5 = quantizePixel(paddedBuffer[z+bytesToUse+1]);
  		        		int p6 = quantizePixel(paddedBuffer[z+bytesToUse+2]);
  		        		int p7 = quantizePixel(paddedBuffer[z+(2*bytesToUse)]);
  		        		int p8 = quantizePixel(paddedBuffer[z+(2*bytesToUse)+1]);
  		        		int p9 = quantizePixel(paddedBuffer[z+(2*bytesToUse)+2]);	  		        		
  		        		z=z+3;
  						int rasterPOutp[] = ditherBlock(p1,p2,p3,p4,p5,p6,p7,p8,p9);
  						// ditherBlock returns each block row's three bits at bits 23..21. Shifting
  						// right by iLoop (0, 3, ..., 21) puts block n of a group at bits
  						// 23-3n..21-3n, so eight blocks fill the 24 bits. Every case of the switch
  						// applies that same shift.
  						switch (iLoop % 24) {
							case 0:
								rasterPOutp1 = rasterPOutp1 | (rasterPOutp[0] >> iLoop % 24);
								rasterPOutp2 = rasterPOutp2 | (rasterPOutp[1] >> iLoop % 24);
								rasterPOutp3 = rasterPOutp3 | (rasterPOutp[2] >> iLoop % 24);
								break;
							case 3:
								rasterPOutp1 = rasterPOutp1 | (rasterPOutp[0] >> iLoop % 24);
								rasterPOutp2 = rasterPOutp2 | (rasterPOutp[1] >> iLoop % 24);
								rasterPOutp3 = rasterPOutp3 | (rasterPOutp[2] >> iLoop % 24);
								break;
							case 6:
								rasterPOutp1 = rasterPOutp1 | (rasterPOutp[0] >> iLoop % 24);
								rasterPOutp2 = rasterPOutp2 | (rasterPOutp[1] >> iLoop % 24);
								rasterPOutp3 = rasterPOutp3 | (rasterPOutp[2] >> iLoop % 24);
								break;
							case 9:
								rasterPOutp1 = rasterPOutp1 | (rasterPOutp[0] >> iLoop % 24);
								rasterPOutp2 = rasterPOutp2 | (rasterPOutp[1] >> iLoop % 24);
								rasterPOutp3 = rasterPOutp3 | (rasterPOutp[2] >> iLoop % 24);
								break;
							case 12:
								rasterPOutp1 = rasterPOutp1 | (rasterPOutp[0] >> iLoop % 24);
								rasterPOutp2 = rasterPOutp2 | (rasterPOutp[1] >> iLoop % 24);
								rasterPOutp3 = rasterPOutp3 | (rasterPOutp[2] >> iLoop % 24);
								break;
							case 15:
								rasterPOutp1 = rasterPOutp1 | (rasterPOutp[0] >> iLoop % 24);
								rasterPOutp2 = rasterPOutp2 | (rasterPOutp[1] >> iLoop % 24);
								rasterPOutp3 = rasterPOutp3 | (rasterPOutp[2] >> iLoop % 24);
								break;
							case 18:
								rasterPOutp1 = rasterPOutp1 | (rasterPOutp[0] >> iLoop % 24);
								rasterPOutp2 = rasterPOutp2 | (rasterPOutp[1] >> iLoop % 24);
								rasterPOutp3 = rasterPOutp3 | (rasterPOutp[2] >> iLoop % 24);
								break;
							case 21:
								rasterPOutp1 = rasterPOutp1 | (rasterPOutp[0] >> iLoop % 24);
								rasterPOutp2 = rasterPOutp2 | (rasterPOutp[1] >> iLoop % 24);
								rasterPOutp3 = rasterPOutp3 | (rasterPOutp[2] >> iLoop % 24);
								break;
						}
						iLoop+=3;
	  					// After eight blocks, each of the three 24-bit words is split into 3
	  					// bytes, high byte first, one byte buffer per line of the band; 128 blocks
	  					// make 16 groups, which is 48 bytes per line.
	  					if(iLoop == 24) {
	  						bb2
								.appendByte((byte) ((rasterPOutp1 >> 16) & 0xFF));
	  						bb3
								.appendByte((byte) ((rasterPOutp2 >> 16) & 0xFF));
	  						bb4
								.appendByte((byte) ((rasterPOutp3 >> 16) & 0xFF));
	  						
	  						bb2
								.appendByte((byte) ((rasterPOutp1 >> 8) & 0xFF));
	  						bb3
								.appendByte((byte) ((rasterPOutp2 >> 8) & 0xFF));
	  						bb4
								.appendByte((byte) ((rasterPOutp3 >> 8) & 0xFF));

							bb2.appendByte((byte) (rasterPOutp1 & 0xFF));
							bb3.appendByte((byte) (rasterPOutp2 & 0xFF));
							bb4.appendByte((byte) (rasterPOutp3 & 0xFF));
	  						
	  						iLoop = 0;
	  						rasterPOutp1 = 0x00;
	  						rasterPOutp2 = 0x00;
	  						rasterPOutp3 = 0x00;
	  					}
  		        	}
  		        	// skip the two further lines of this band
  		        	z=z+(2*bytesToUse);
  		        	byte bLine1[] = bb2.getBuffer();
	  		        byte bLine2[] = bb3.getBuffer();
	  		        byte bLine3[] = bb4.getBuffer();
  		        	if(help) {
  		        		Log.d(LOG_TAG, "DITHER bLine1 = :" + bLine1.length);
  		        		Log.d(LOG_TAG, "DITHER bLine2 = :" + bLine2.length);
  		        		Log.d(LOG_TAG, "DITHER bLine3 = :" + bLine3.length);
  		        	}
					
					// The band's lines are appended in the order 1, 2, 3, so ditheredBytes keeps
					// the line order of buffer and the reordering below treats both paths alike.
					bb1.appendBytes(bLine1);
					bb1.appendBytes(bLine2);
					bb1.appendBytes(bLine3);
  		        }
  		        
  		        byte ditheredBytes[] = bb1.getBuffer();

  		        if(help){  Log.d(LOG_TAG,"DITHER Ends.... : " + ditheredBytes.length +  ", LenExp: " + data.length);}
  		        k=0;
  		        // Copies the dithered bytes into data; entries past ditheredBytes.length stay 0.
  		        for(int g=0; g<ditheredBytes.length; g++){
  		        	data[k] = ditheredBytes[g]&0xff; 
  		        	k+=1;
  		        }
  		      }
  		      catch(Exception e)
  		      {
  		    	  if(help)
  		    	  {
  		    		  Log.e(LOG_TAG, "DIETHER RELATIVE IDEA FAILED....!");
  		    		  e.printStackTrace();
  		    	  }
  		    	  // Any failure inside dithering closes the stream and returns FAILURE (-1) before
  		    	  // anything has been sent.
  		    	  infile.close();
  		    	  return FAILURE;
  		      }
  			} 
        
      if (infile!=null) {
        try {
          infile.close();
        } catch(Exception e) {
          if(help){  Log.d(LOG_TAG,"Image Pack Exception in packet formation\n"+e);}
          return FAILURE;
        }
      }
       
      // Both paths leave data at 48 bytes per line (48 times the height, or 48 times k when
      // dithering), so once the width is 384 this remainder is 0.
      int len = data.length%48;
      if (help){
      Log.d(LOG_TAG, "~~~~~~~~~~~~~~~~~~~~");
      Log.d(LOG_TAG, "infoWidth : " + streamWidth +", " + "infoHeight : " +streamHeight );
      Log.d(LOG_TAG, "The bmpbuffer after decoding - Length: " + data.length +", " + "is multiple of 48....> "+len);
      Log.d(LOG_TAG, "~~~~~~~~~~~~~~~~~~~~");
      }
      if(len!=0)
      {
    	  return BMP_FILE_ERROR;
      }
      byte[] cdata=new byte[data.length];
      byte[] icdata=new byte[data.length];
      // Keeps the low byte of each entry; entries from the threshold path are ORs of single mask
      // bits, so they never exceed 0xFF.
      for(i=0;i<data.length;i++)
      {
    	  cdata[i]=(byte)(data[i]&0xff);
      }
      if (help)
      {
      Log.d(LOG_TAG, "The Decoded Content:\n"+ HexString.bufferToHex(cdata,0,20));
      Log.d(LOG_TAG, "TRY....\n"  );
      }
      // lines are reordered bottom-up
      byte[][] bmpArray= new byte[streamHeight][48];
      int cntr=0;
      for(i=streamHeight-1;i>=0;i--)
      {
    	  for(j=0,k=47;j<streamWidth/8;j++,k--)
    	  {
    		  icdata[cntr]=cdata[(streamWidth/8)*i+j];
    		  bmpArray[i][k]=cdata[(streamWidth / 8) * i + j];
    		  cntr++;
    	  }
      }
      if(help){Log.d(LOG_TAG,"The Decoded INVERTED Content Length :" +icdata.length);}
      if(help){ Log.d(LOG_TAG, "Content:\n" +HexString.bufferToHex(icdata) );}
      if(help){Log.e(LOG_TAG,"FILE IS SUCCESSFULLY DECODED............! >>>>> ");}
      if(help){Log.d(LOG_TAG,"\n OlD is stoppedTRY....\n");}
      if(help){Log.d(LOG_TAG,"The Command is: "  );}
      // The line count goes out as two bytes, low byte first: 300 lines give nL 0x2C and nH 0x01.
      // In the grayscale case it counts the padded k lines.
      int nLen = icdata.length/48;
      byte nL = (byte)(nLen&0xFF);
      byte nH = (byte)((nLen>>8)&0xFF);
      
      ByteBuffer bbMainBmpPkt = new ByteBuffer();
      bbMainBmpPkt.appendBytes(BITMAP_PREFIX);
  	  byte[] nLnH = {nL, nH};
  	  bbMainBmpPkt.appendBytes(nLnH);
  	  byte[] b1256nLnH = bbMainBmpPkt.getBuffer(); //Main Packet 
      
      if (help){
      Log.d(LOG_TAG, "BMP MAIN Packet : " + HexString.bufferToHex(b1256nLnH));
      }
      
      // The header packet is answered on its own before any pixel data goes out, and an error or
      // no answer ends the print there; the 250 ms pause then separates header and data.
      int iRetbmp = sendCommandWithHeaderStatus(b1256nLnH, 2000);
      if(help){ Log.d(LOG_TAG,">>>>>>>>> 1256nLnH Resp: " + iRetbmp );}
      if (iRetbmp != SUCCESS)
        return iRetbmp;
      SystemClock.sleep(250);
      // 60 lines of 48 bytes come to 2880 bytes, the same size as one chunk below.
      if(streamHeight <= 60)
      {
    	  if(help){Log.e(LOG_TAG,"Height <= 60");}
    	  // A short image goes out in one write, and every reply byte is parsed, under the 700 ms
    	  // pause and 6 s limit of sendCommandAndReadStatus.
    	  return sendCommandAndReadStatus(concatBytes(icdata, null), streamHeight);
   
      }
      else
      {
    	  if(help){Log.e(LOG_TAG,"Height > 60");}
    	  if(help){Log.d(LOG_TAG, "BigFile: " + icdata.length);}
    	  // lim is the chunk count rounded up: 100 lines are 4800 bytes, giving one chunk of 2880
    	  // and one of 1920 bytes (40 lines).
    	  int lim = icdata.length / 2880;
          int rem = icdata.length % 2880;          
          int totbuflen=icdata.length;
          if(rem > 0)
          {
        	  lim++;
          }
          
          byte baCutBuf[][] = new byte[lim][];
          if (help){
          Log.d(LOG_TAG,">Limits: lim:" + lim+ ", rem: "+rem + ", totBufLen: "+ totbuflen);
          }
          
          for(i=0; i<lim; i++)
          {
        	  int currlen=0;
        	  
        	  if(totbuflen > 2880)
        	  {
        		  currlen=2880;
        	  }
        	  else
        	  {
        		  currlen=totbuflen;
        	  }
        	  baCutBuf[i] = new byte[currlen];
        	  // Chunk i starts at byte i*2880 of icdata, so chunks are sent in order with no gap
        	  // or overlap; only the last one can be shorter.
        	  System.arraycopy(icdata, i * 2880, baCutBuf[i], 0, currlen);
        	  totbuflen-=2880;
        	  if (help){
        	  Log.d(LOG_TAG, "i: " + i+ ", currlen: "+ currlen +", Left totlen: "+ totbuflen);
        	  }
          } 
          int irmain = FAILURE;
          for(i=0; i<lim; i++)
          {
        	  if (help){
        	  Log.d(LOG_TAG, "Curr packet len: "+ baCutBuf[i].length);
        	  }
        	  nLen = baCutBuf[i].length / 48; // Integer division to get block count of 48 byte
              nL = (byte)(nLen & 0xFF);
              nH = (byte)((nLen >> 8) & 0xFF);
              ByteBuffer sbbMainBmpPkt = new ByteBuffer();
              sbbMainBmpPkt.appendBytes(BITMAP_PREFIX);
              byte[] nLnHSize = {nL, nH};     	  
        	  sbbMainBmpPkt.appendBytes(nLnHSize);
        	  sbbMainBmpPkt.getBuffer();
 
        	  byte[] dataNext = concatBytes(baCutBuf[i], null);
              
        	  if(help){ Log.d(LOG_TAG, ">>>>>>>>>> i: "+(i+1));}
        	  // Each chunk waits for a reply for only 100 ms (see sendCommandAndPollStatus), and a
        	  // silent printer counts as SUCCESS there. The first chunk's error is the result.
        	  int iRetNext = sendCommandAndPollStatus(dataNext, (baCutBuf[i].length / 48));
        	  if(help){ Log.d(LOG_TAG,"Next Loop iRet: " + iRetNext);}
        	  if(help){Log.e(LOG_TAG,"Next Loop");}
        	  // irmain keeps the first non-SUCCESS code that any chunk returns, and the chunks
        	  // after a failure are still written.
        	  if (i == 0 || irmain == SUCCESS)
        		  irmain = iRetNext;
          } 
          
          return irmain;
      }
    } catch (FileNotFoundException e) {
    	if(help)
    	{
    		Log.d(LOG_TAG,"Exception File IO occoured");
    		e.printStackTrace();
    	}
    	return BMP_FILE_ERROR;
    }catch (Exception e) {
      e.printStackTrace();
      try { infile.close(); } catch (Exception e1) { }
    }
    return FAILURE;
  }

  /**
   * Reads the header with readBmpHeader and, when it parses, hands the file to printFileBitmap; a
   * header that fails to parse returns BMP_FILE_ERROR without any contact with the printer.
   */
  private int printBmpFile(OutputStream outstream, File fBmpFile){
    int ipRet;
    if(help){Log.d(LOG_TAG,"iBmpPrint_Esc_576");}
    	
  	if (readBmpHeader(fBmpFile)==false)
  	{
  		return BMP_FILE_ERROR;
  	}
  	else
  	{
  		if(help) {Log.d(LOG_TAG,"Got the file INFO........!");}
  		
  		ipRet = printFileBitmap(fBmpFile);
  	}
  	return ipRet;
  }

  /**
   * Converts a 576-pixel-wide file bitmap of up to 136 lines into 72 bytes per line, reading
   * pixels one byte at a time from its own FileInputStream.
   */
  private int printFileBitmap(File fBmpFile)
  {
    if(help){Log.d(LOG_TAG, ">>>>>>>>> convertAndPrintNew1...");}
    int bits=0;
    int rgb[]=new int[4];
    try {
      FileInputStream infile = new FileInputStream(fBmpFile);
      int data[]=new int[fileWidth*fileHeight/8];
      Log.d(LOG_TAG, "About to start printing.......!\n");
      // Pixels are read from byte 54 onward, whatever data offset the header gives.
      infile.skip(54);
      int x=0;
      int bytespixel = (fileIs24Bit)?3:4;
      if(help){Log.e(LOG_TAG, "Check..........>>>>    con 1   >>>");}
      // Only a width of 576 with at most 136 lines is converted; any other size returns
      // BMP_FILE_ERROR.
      if (fileWidth==576 && fileHeight<=136)
      {
        if(help){Log.e(LOG_TAG,"Not Yet printing.......!\n"+fileIs24Bit+" , "+bytespixel);}
        int mask=128;
        for (int j=0; j<fileWidth*fileHeight; j++)
        {
          int n=0;
          while (n<bytespixel)
          {
            try {
              int read = infile.read();
              // At the end of the file the inner loop stops early, and the pixel reuses the
              // channel values left in rgb by the previous one.
              if (read == -1) {
                break;
              }
              rgb[n]=read;
              n++;
            } catch (Exception e) {
              return FAILURE;
            }
          }
          // FileInputStream.read gives 0..255, and for such c, (c ^ 255) is 255 - c, which is
          // above 100 only when c is below 155. A pixel sets its bit when all three channels are
          // that dark, e.g. 120, 130, 140; both branches apply the same test.
          if (fileIs24Bit) {
            if (((rgb[0]^255)>100) && ((rgb[1]^255)>100) && ((rgb[2]^255)>100)) {
              bits|=mask;
            }
          } else if (((rgb[0]^255)>100) && ((rgb[1]^255)>100) && ((rgb[2]^255)>100)) {
            bits|=mask;
          }
          mask=mask>>1;
          if (mask==0) {
            data[x++]=bits;
            bits=0;
            mask=128;
          }
        }
        try {
          if (infile!=null) {
            infile.close();
          }
          if (infile!=null) {
            infile.close();
          }
        } catch(Exception e) {
          if(help){  Log.d(LOG_TAG,"Image Pack Exception in packet formation\n"+e);}
        }
        // 576 pixels are 72 bytes per line, so data.length is 72 times the height, and this
        // remainder is 0 for any accepted size.
        int len = data.length%72;
        if (help){
        Log.d(LOG_TAG, "~~~~~~~~~~~~~~~~~~~~");
        Log.d(LOG_TAG, "infoWidth : " + fileWidth +", " + "infoHeight : " +fileHeight );
        Log.d(LOG_TAG, "The bmpbuffer after decoding - Length: " + data.length +", " + "is multiple of 72....> "+len);
        Log.d(LOG_TAG, "~~~~~~~~~~~~~~~~~~~~");
        }
        if(len!=0)
        {
          return BMP_FILE_ERROR;
        }
        byte[] cdata=new byte[data.length];
        byte[] icdata=new byte[data.length];
        for(int i=0;i<data.length;i++)
        {
          cdata[i]=(byte)(data[i]&0xff);
        }
        if (help)
        {
        Log.d(LOG_TAG, "The Decoded Content:\n"+ HexString.bufferToHex(cdata,0,20));
        Log.d(LOG_TAG, "TRY....\n"  );
        }
        // lines are reordered bottom-up
        int cntr=0;
        for(int i=fileHeight-1;i>=0;i--)
        {
          for(int j=0;j<fileWidth/8;j++)
          {
            icdata[cntr]=cdata[(fileWidth/8)*i+j];
            cntr++;
          }
        }
        if(help){Log.d(LOG_TAG,"The Decoded INVERTED Content:\n" +HexString.bufferToHex(icdata,0,20));}
        if(help){Log.e(LOG_TAG,"FILE IS SUCCESSFULLY DECODED............! >>>>> ");}
        if(help){Log.d(LOG_TAG,"\n OlD is stoppedTRY....\n");}
        if(help){Log.d(LOG_TAG,"The Command is: "  );}
        // nLines counts 72-byte lines and is sent after BITMAP_PREFIX as a low byte followed by a
        // high byte.
        int nLines = icdata.length/72;
        if(help){Log.d(LOG_TAG,"nlines: " + nLines);}
        byte nL = (byte)(nLines&0xFF);
        byte nH = (byte)((nLines>>8)&0xFF);
        byte[] nLnH = {nL, nH};
        ByteBuffer bbMainBmpPkt = new ByteBuffer();
        bbMainBmpPkt.appendBytes(BITMAP_PREFIX);
        bbMainBmpPkt.appendBytes(nLnH);
        byte[] b1256nLnH = bbMainBmpPkt.getBuffer();
        if (help){
        Log.d(LOG_TAG, "1256nLnH Packet : " + HexString.bufferToHex(b1256nLnH));
        }
        if(streamHeight <= 60)
        {
          // The header packet is confirmed first, and the raster goes out only when the reply to
          // it is SUCCESS.
          int iRetbmp = sendCommandAwaitStatus(concatBytes(b1256nLnH, null), 2000);
          if(help){ Log.d(LOG_TAG,"1256nLnH Resp: " + iRetbmp );}
          if (iRetbmp == SUCCESS) {
            iRetbmp = sendCommandAndReadStatus(concatBytes(icdata, null), streamHeight);
          }
          return iRetbmp;
        }
        return BMP_FILE_ERROR;
      }
      if(help){Log.e(LOG_TAG, "File size not supported");}
      return BMP_FILE_ERROR;
    } catch (FileNotFoundException e) {
    	if(help)
    	{
    		Log.d(LOG_TAG,"Exception File IO occoured");
    		e.printStackTrace();
    	}
    	return BMP_FILE_ERROR;
    }catch (Exception e) {
      e.printStackTrace();
    }
    return FAILURE;
  }

  /**
   * Sends TEST_PRINT and allows 9 s for a reply after the fixed 700 ms pause.
   */
  private int printTestPage(OutputStream outstream, InputStream instream) {
  	int iret = FAILURE;
  	if (help) {
  		Log.d(LOG_TAG, "iTestPrint_Esc");
  	}
  	byte[] printbuf = concatBytes(TEST_PRINT, null);
  	HexString.bufferToHex(printbuf);
  	iret = sendCommandAwaitStatus(printbuf, 9000);
  	return iret;
  }

  private int printPaperFeed(OutputStream outstream, InputStream instream, 
							  int feedUnit, int nFeedValue) {
  	// The amount goes out as one byte, so only 0..255 is accepted; for example 10 lines sends
  	// FEED_LINES followed by 0x0A.
  	if(nFeedValue < 0 || nFeedValue > 255)
  		return PARAM_ERROR;
  	if (help) {
  		Log.d(LOG_TAG, "iPaperFeed_Esc");
  	}
  	byte[] printbuf = null;
  	ByteBuffer bbprnParam = new ByteBuffer();
  	bbprnParam.appendByte((byte) nFeedValue);
  	byte[] nFVByte = bbprnParam.getBuffer();
  	switch (feedUnit) {
  	  	case FEED_IN_MILLIMETER:
  	  		printbuf=concatBytes(FEED_DOTS, nFVByte);
  	  		break;
  	 	case FEED_IN_LINES:
  	  		printbuf=concatBytes(FEED_LINES, nFVByte);
  	  		break;
  	  	default:
  	  		return PARAM_ERROR;
  	}
  	Log.d(LOG_TAG,HexString.bufferToHex(printbuf));
  	return sendCommandAwaitStatus(printbuf, 4000);
  }

  /**
   * The enable flag becomes a trailing 1 or 0; an unknown style returns PARAM_ERROR without
   * sending anything.
   */
  private int setPrintStyle(OutputStream outstream, InputStream instream, int printStyleValue,boolean enable){
    ByteBuffer bbprnParam = new ByteBuffer();
	byte[] printbuf = null;
    if(enable ==true) {
      bbprnParam.appendByte((byte) 0x01);
    } else {
      bbprnParam.appendByte((byte) 0x00);
    }
    byte[] setEnable = bbprnParam.getBuffer();
    switch (printStyleValue) {
      case STYLE_UNDERLINE:
          printbuf=concatBytes(UNDERLINE, setEnable);
          break;
      case STYLE_INVERSE:
          printbuf=concatBytes(INVERSE, setEnable);
          break;
      case STYLE_REVERSE_180:
          printbuf=concatBytes(REVERSE_180, setEnable);
          break;
      default:
          return PARAM_ERROR;
    }
    HexString.bufferToHex(printbuf);
    return sendCommandAwaitStatus(printbuf, 2000);
  }

  private int printBarcode(OutputStream outstream, InputStream instream, 
		  					int iBarcodeCategory, byte[] ibarcodedata){
  	if (help) {
  		Log.d(LOG_TAG, "iPrintBarcode_Esc");
  	}

  	int iret=PARAM_ERROR;
  	int length;
  	// Null streams or null or empty data return PARAM_ERROR before the type is even looked at.
  	if (instream == null || outstream == null || ibarcodedata == null || ibarcodedata.length == 0) {
  		return iret;
  	}
  	length=ibarcodedata.length;
  	try {
  		ByteBuffer bbprnParam = new ByteBuffer();
  		byte[] printbuf;
  		if (iBarcodeCategory==BARCODE_2OF5_COMPRESSED)
  		{
  			// isDigitString checks the decoded String: at most 25 characters, each '0' to '9'. The
  			// length byte then carries the raw byte count, which is the same for ASCII digits.
  			if (!isDigitString(new String(ibarcodedata),25)) {
  				return iret;
  			}
  			bbprnParam.appendByte((byte)2);
  			bbprnParam.appendByte((byte)length);
  		}
  		else
  		if (iBarcodeCategory==BARCODE_2OF5_UNCOMPRESSED)
  		{
  			if (!isDigitString(new String(ibarcodedata),12)) {
  				return iret;
  			}
  			bbprnParam.appendByte((byte)3);
  			bbprnParam.appendByte((byte)length);
  		}
  		else
  		if (iBarcodeCategory==BARCODE_3OF9_COMPRESSED)
  		{
  			// At most 25 bytes, each from the set accepted by isBarcodeChar; 12 for the
  			// uncompressed form.
  			if (ibarcodedata.length>25 || !isBarcodeData(ibarcodedata)) {
  				return iret;
  			}
  			bbprnParam.appendByte((byte)0);
  			bbprnParam.appendByte((byte)length);
  		}
  		else
  		if (iBarcodeCategory==BARCODE_3OF9_UNCOMPRESSED)
  		{
  			if (ibarcodedata.length>12 || !isBarcodeData(ibarcodedata)) {
  				return iret;
  			}
  			bbprnParam.appendByte((byte)1);
  			bbprnParam.appendByte((byte)length);
  		}
  		else
  		if (iBarcodeCategory==BARCODE_EAN13_STANDARD)
  		{
  			if (!isDigitString(new String(ibarcodedata), 12)) {
  				return iret;
  			}
  			bbprnParam.appendByte((byte)4);
  			bbprnParam.appendByte((byte)length);
  		}
  		else
  		{
  			return iret;
  		}
  		// Packet layout: BARCODE_PRINT, the type byte, the length byte, then the data. Example:
  		// EAN13 data "12345" gives type 4, length 5 and then the five digit bytes.
  		bbprnParam.appendBytes(ibarcodedata);
  		printbuf=bbprnParam.getBuffer();
  		printbuf = concatBytes(BARCODE_PRINT, printbuf);
  		HexString.bufferToHex(printbuf);
  		iret=sendCommandAwaitStatus(printbuf, 2000);
  	} catch (Exception e) {
  		e.printStackTrace();
  		iret=FAILURE;
  	}
  	return iret;
  }

  private int printBitmapFromStream(OutputStream outstream, InputStream inFile, boolean doGrayscalePrint) {
	    int ipRet;
	    if(help) {Log.d(LOG_TAG,"iBmpPrint1");}

	  	// The header is parsed first because printBitmapStream relies on the stream* fields it
	  	// sets and on the stream being positioned just past the 54 header bytes.
	  	if (readBmpHeaderStream(inFile)==false)
	  	{
	  		try { inFile.close(); } catch (Exception e) { }
	  		return BMP_FILE_ERROR;
	  	}
	  	else
	  	{
	  		if(help) {Log.d(LOG_TAG,"Got the file INFO........!");}
	  		ipRet = printBitmapStream(inFile, doGrayscalePrint);
	  	}
	  	return ipRet;
	  }
  
  /**
   * Needs a non-empty array, since it reads the last byte; both iTextPrint overloads reject empty
   * input before calling it.
   */
  private int printText(OutputStream outstream, InputStream instream, 
		  					byte[] chTextdata) {
    
    ByteBuffer bbprnParam = new ByteBuffer();
    bbprnParam.appendBytes(chTextdata);
    // Appends 10 unless the data already ends in 10 or 13, so the printer receives a line end;
    // "AB" goes out as 'A', 'B', 10.
    if ((chTextdata[(chTextdata.length - 1)] != 10) && (chTextdata[(chTextdata.length - 1)] != 13)) {
        bbprnParam.appendByte((byte)10);
    }
    byte[] printbuf = bbprnParam.getBuffer();
    printbuf = concatBytes(printbuf, null);

    HexString.bufferToHex(printbuf);
    return sendCommandAwaitStatus(printbuf, 12000);
  }

	/**
	 * Sends a command and parses every reply byte, stopping at the first one that is not SUCCESS.
	 * A timeout returns NO_RESPONSE, and returnCode keeps the FAILURE that the timeout task wrote.
	 */
	private int sendCommandAndReadStatus(byte[] cmdarray, int forServer) {
		int iRet = FAILURE;
		int iReslen=0;
		byte[] iTempBuf = new byte[15];
		try {
			outputStream.flush();
			// Pending input is skipped before the write so that an old reply is not taken as the
			// answer to this command.
			inputStream.skip(inputStream.available());
			outputStream.write(cmdarray);
			if (help) {Log.d(LOG_TAG, "Command Sent: "+ HexString.bufferToHex(cmdarray)); }
			timedOut = false;
			SystemClock.sleep(700);
			
	  		startTimeoutTimer(responseTimeoutMs);	  		
	  		if (help) {Log.d(LOG_TAG, "Response Length : "  + inputStream.available());}
	  		do
  			{
	  			if (timedOut)
	  			{
	  				cancelTimeoutTimer();
	  				return NO_RESPONSE;
	  			}
	  			SystemClock.sleep(100);
  			} while (inputStream.available() <= 0);
			cancelTimeoutTimer();
			int available=inputStream.available();
			// iTempBuf is sized to what is available, so one read takes the whole reply; if the
			// read yields no bytes, iRet stays FAILURE.
			if (available > 0) {
				iTempBuf = new byte[available];
			}
			
			iReslen = inputStream.read(iTempBuf);
			if(iReslen > 0)
			{
				if (help) {Log.d(LOG_TAG, "Response Received: "+ HexString.bufferToHex(iTempBuf, 0, iReslen));}
			}
			int i=0;
			// Example: the reply 0x80 0x80 0x41 gives SUCCESS twice, then PAPER_OUT after the 3 s
			// pause, and the loop stops there.
			for (i = 0; i < iReslen; i++) {
				iRet = parseStatus(iTempBuf[i]);
				if (iRet != SUCCESS)
					break;
			}
			if (help) {Log.d(LOG_TAG, "Value i: " + i	+ ", iReslen: " + iReslen + ", iRet: " + iRet);}			
		} catch (Exception e) {
			e.printStackTrace();
			iRet = FAILURE;
		}
		return iRet;
	}

  /**
   * Puts the byte at offset+1 first when not big-endian, formats both bytes with
   * HexString.bufferToHex and parses the text as base 16. Example: the bit-count bytes 18 00
   * become 00 18, whose hex text 0018 reads as 24.
   */
  private int readInt16(byte[] value, int offset, boolean isBigEndian){
	  byte[] tempBytes = new byte[2];
      if(isBigEndian){
  		tempBytes[0] = value[offset];
  		tempBytes[1] = value[offset+1];
  	} else {
  		tempBytes[0] = value[offset+1];
  		tempBytes[1] = value[offset];
  	}
      int readValue=Integer.parseInt(HexString.bufferToHex(tempBytes),16);
      return readValue;
  }
  
  /**
   * Uses the same flush, skip, write, 700 ms pause and poll as sendCommandAndReadStatus, but with
   * print_timeout as the limit. Only the first reply byte is parsed, and the outcome is also
   * stored in returnCode; on a timeout both are NO_RESPONSE.
   */
  private int sendCommandAwaitStatus(byte[] cmdarray, long print_timeout) {
  	byte[] iTempBuf = new byte[15];
  	timedOut=false;
  	int iRet=NO_RESPONSE;
  	try {
  		outputStream.flush();
  		inputStream.skip(inputStream.available());
  			outputStream.write(cmdarray);
  			if (help) {
  				Log.d(LOG_TAG, "Command Sent: "
  						+ HexString.bufferToHex(cmdarray));
  			}
  			SystemClock.sleep(700);
  			startTimeoutTimer(print_timeout);
  			if (help) {
  				Log.d(LOG_TAG, "Response Length : "
  						+ inputStream.available());
  			}
	  		do
	  		{
	  			if (timedOut)
	  			{
	  				cancelTimeoutTimer();
	  				returnCode=NO_RESPONSE;
	  				return iRet;
	  			}
	  			SystemClock.sleep(100);
	  		} while (inputStream.available() <= 0);
	  		cancelTimeoutTimer();
  			int available = inputStream.available();
  			if (available > 0) {
  				iTempBuf = new byte[available];
  			}
  			int iReslen = inputStream.read(iTempBuf);
  			if (iReslen > 0) {
  				if (help) {
  					Log.d(LOG_TAG,
  							"Response Received: "
  									+ HexString.bufferToHex(
  											iTempBuf, 0, iReslen));
  				}
  			}
  			// The later bytes of a reply are read and dropped, so a leading 0x80 means SUCCESS
  			// whatever follows it.
  			iRet=parseStatus(iTempBuf[0]);
  		returnCode=iRet;
  	} catch (Exception e) {
  		e.printStackTrace();
  		returnCode=FAILURE;
  		iRet=FAILURE;
  	}
  		return iRet;
  }

  private String getDeviceInfo(OutputStream outstream,InputStream instream,int deviceInfoParameter){
	  ByteBuffer bbprnParam = new ByteBuffer();
	  if(deviceInfoParameter==DEVICE_FIRMWARE_VERSION){
		  bbprnParam.appendByte((byte) 0x02);
	  } else if(deviceInfoParameter==DEVICE_SERIAL_NUMBER){
		  bbprnParam.appendByte((byte) 0x01);
	  } else {
		  returnCode=PARAM_ERROR;
		  return null;
	  }
	  byte[] getBuffer = bbprnParam.getBuffer();
	  getBuffer = concatBytes(DEVICE_INFO_QUERY,getBuffer);	  
	  HexString.bufferToHex(getBuffer);
	  // The reply bytes become a String in the platform default charset. sendCommandAndReadBytes
	  // returns null on a timeout, and new String(null) then throws, which sGetDeviceInfo catches
	  // and records as FAILURE.
	  byte[] response = sendCommandAndReadBytes(getBuffer);
	  String responseString = new String(response);
	  if (help) {
		  Log.d(LOG_TAG, "The response is : "+responseString);
	  }
	  return responseString;
  }

  /**
   * Creates a new Timer for every send and schedules one timeout task, which runs once on the
   * Timer's own thread after timeout ms. Each send helper calls cancelTimeoutTimer when its poll
   * loop ends.
   */
  private void startTimeoutTimer(long timeout) {
  	try {
  		timeoutTimer = new Timer();
  		this.timeoutTask = createTimeoutTask();
  		if (help) {
  			Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
  		}
  		timeoutTimer.schedule(this.timeoutTask, timeout);
  	    
  	} catch (Exception e) {
  		returnCode = FAILURE;
  	}
  }

  /**
   * Guarded String version of printTextLineChecked; the result is left in returnCode, since
   * nothing is returned.
   */
  private void printTextInternal(String data){
  	if(setup.isLicenseValid() == false) {
      returnCode = DEMO_VERSION;
      return;
    }
    if (setup.isAutoReconnect()) {
      if (setup.isStreamsChanged()) {
        reinitStreams();
      }
    }
    if (data == null || data.length() == 0) {
        returnCode = PARAM_ERROR;
        return;
    }
    // The text is trimmed only after the empty check, so leading and trailing whitespace never
    // reaches the printer.
    data = data.trim();
    int status = checkPrinterStatus();
    if (status != SUCCESS ) {
      returnCode = status;
      return;
    }
    if (inputStream==null || outputStream == null) {
      returnCode = FAILURE; 
      return;
    }
    byte[] byBuffer =  data.getBytes();
  	printTextLine(outputStream, inputStream, byBuffer);
  }

  /**
   * Reads the 14-byte file header and the first 40 bytes of the info header into the file* fields;
   * it returns true only for a type of 0x4D42 and a bit count of 24 or 32.
   */
  private boolean readBmpHeader(File fImageData){
    	boolean isReadSuccess=false;
    	byte[] b=new byte[14];
    	byte[] b1=new byte[40];
    	try
    	{
    		Log.d(LOG_TAG,">>>>>>>>>>>>>>>>>>>>  1  ");
    		FileInputStream inFile = new FileInputStream(fImageData);
    		//check for file exists or not
        	if(fImageData.exists() == false) {
        	    Log.d(LOG_TAG, "File Not exist");
        	}
        	Log.d(LOG_TAG,">>>>>>>>>>>>>>>>>>>>  1 a ");
        	int i = inFile.read(b, 0, 14);
        	if(i <= 0 && i != 14){
        	  Log.d(LOG_TAG, "Header missing");
        	} else {
        	  Log.d(LOG_TAG,">>>>>>>>>>>>>>>>>>>>  1 b ");
        	  
        	  /* For BMP type */
        	  byte[] temp = new byte[2];
        	  System.arraycopy(b, 0, temp, 0, 2);
        	  fileBmpType = readInt16(temp, 0, false);
        	  
        	  /* BMP Size */
        	  temp = new byte[4];
        	  Log.d(LOG_TAG,">>>>>>>>>>>>>>>>>>>>  2  ");
        	  System.arraycopy(b, 2, temp, 0, 4);
        	  fileBmpSize = readInt32(temp, 0, false);
        	  
        	  /* Data Offset */
        	  temp = new byte[4];
        	  System.arraycopy(b, 10, temp, 0, 4);
        	  fileDataOffset=readInt32(temp, 0, false);
        	  
        	  // A type other than 0x4D42 closes the file and leaves isReadSuccess false.
        	  if(0x4D42 != fileBmpType)
			  {
        		inFile.close();
        	    inFile.close();
			  }
		  	  else
		  	  {
		  		i = inFile.read(b1, 0, 40);
		  	    if(i > 0 || i == 40){
		  	      Log.d(LOG_TAG, "Data is :"+"\n"+HexString.bufferToHex(b1));
		  	      /* Header Size */
		  		  temp = new byte[4];
		  		  // Offsets in the 40-byte block: header size at 0, width at 4, height at 8, bit
		  		  // count at 14 and raw image size at 20, each read little-endian.
		  		  System.arraycopy(b1, 0, temp, 0, 4);
		  		  fileHeaderSize = readInt32(temp, 0, false);
		  		  
		  		  /* Image Width */
		  		  temp = new byte[4];
		  		  Log.d(LOG_TAG,">>>>>>>>>>>>>>>>>>>>  3  ");
		  		  System.arraycopy(b1, 4, temp, 0, 4);
		  		  fileWidth = readInt32(temp, 0, false);
		  		  
		  		  /* Image Height */
		  		  temp = new byte[4];
		  		  System.arraycopy(b1, 8, temp, 0, 4);
		  		  fileHeight = readInt32(temp, 0, false);
		  		  
		  		  /* Image Bit Count */
		  		  temp = new byte[2];
		  		  System.arraycopy(b1, 14, temp, 0, 2);
		  		  Log.d(LOG_TAG,">>>>>>>>>>>>>>>>>>>>  4  ");
		  		  fileIs24Bit =false;
		  		  // Bit-count bytes 24, 0 mean 24-bit and 32, 0 mean 32-bit; any other pair
		  		  // returns false before the remaining fields are read.
		  		  if(temp[0]==24 && temp[1]==0){
		  			  fileIs24Bit =true;
		  		  } else if(temp[0]==32 && temp[1]==0){
		  			  fileIs24Bit =false;
		  		  } else {
		  			return isReadSuccess; // False 
		  		  }
		  		  fileBitCount = readInt16(temp, 0, false);
		  		  
		  		  /* Image Size Raw*/
		  		  temp = new byte[4];
		  		  System.arraycopy(b1, 20, temp, 0, 4);
		  		  fileImageSize = readInt32(temp, 0, false);
		  		  inFile.close();
		  		  inFile.close();
		  		  isReadSuccess=true;
		  		}
		  	  }
        	}
      } catch(FileNotFoundException e) {
        	e.printStackTrace();
      } catch (Exception e) {
    	  e.printStackTrace();
      }
    	return isReadSuccess;
  }

  /**
   * Same parsing as readBmpHeader but on a stream that stays open on success. On success exactly
   * 54 bytes have been consumed; the pixel reader continues from there to the data offset.
   */
  private boolean readBmpHeaderStream(InputStream fImageDataStream){
  	boolean isReadSuccess=false;
  	byte[] b=new byte[14];
  	byte[] b1=new byte[40];
  	try
  	{
  		Log.d(LOG_TAG,">>>>>>>>>>>>>>>>>>>>  1  ");
  		Log.d(LOG_TAG,">>>>>>>>>>>>>>>>>>>>  1 a ");
  		int i; 
  		i = fImageDataStream.read(b, 0, 14);
      	// A first read of fewer than 14 bytes fails the header; printBitmapFromStream then closes
      	// the stream.
      	if(i != 14){
      	  Log.d(LOG_TAG, "Header missing");
      	} else {
      	  Log.d(LOG_TAG,">>>>>>>>>>>>>>>>>>>>  1 b ");
      	  
      	  /* For BMP type */
      	  byte[] temp = new byte[2];
      	  System.arraycopy(b, 0, temp, 0, 2);
      	  streamBmpType = readInt16(temp, 0, false);
      	  
      	  /* BMP Size */
      	  temp = new byte[4];
      	  Log.d(LOG_TAG,">>>>>>>>>>>>>>>>>>>>  2  ");
      	  System.arraycopy(b, 2, temp, 0, 4);
      	  streamBmpSize = readInt32(temp, 0, false);
      	  /* Data Offset */
      	  temp = new byte[4];
      	  System.arraycopy(b, 10, temp, 0, 4);
      	  streamDataOffset=readInt32(temp, 0, false);
      	  // A type other than 0x4D42 closes the stream here and returns false.
      	  if(0x4D42 != streamBmpType)
		  {
      		fImageDataStream.close();
		  }
	  	  else
	  	  {
	  		i = fImageDataStream.read(b1, 0, 40);
	  	    // The info block must arrive in a single read of exactly 40 bytes; a shorter read
	  	    // returns false, leaving the stream open for the caller to close.
	  	    if(i == 40){
	  	      Log.d(LOG_TAG, "Data is :"+"\n"+HexString.bufferToHex(b1));
	  	      /* Header Size */
	  		  temp = new byte[4];
	  		  System.arraycopy(b1, 0, temp, 0, 4);
	  		  streamHeaderSize = readInt32(temp, 0, false);
	  		  
	  		  /* Image Width */
	  		  temp = new byte[4];
	  		  Log.d(LOG_TAG,">>>>>>>>>>>>>>>>>>>>  3  ");
	  		  System.arraycopy(b1, 4, temp, 0, 4);
	  		  streamWidth = readInt32(temp, 0, false);
	  		  
	  		  /* Image Height */
	  		  temp = new byte[4];
	  		  System.arraycopy(b1, 8, temp, 0, 4);
	  		  streamHeight = readInt32(temp, 0, false);
	  		  
	  		  /* Image Bit Count */
	  		  temp = new byte[2];
	  		  System.arraycopy(b1, 14, temp, 0, 2);
	  		  Log.d(LOG_TAG,">>>>>>>>>>>>>>>>>>>>  4  ");
	  		  streamIs24Bit = false;
	  		  if(temp[0]==24 && temp[1]==0){
	  			  streamIs24Bit = true;
	  			  
	  		  } else if(temp[0]==32 && temp[1]==0){
	  			  streamIs24Bit = false;
	  		  } else {
	  			fImageDataStream.close();
	  			return isReadSuccess; // False 
	  		  }
	  		  streamBitCount = readInt16(temp, 0, false);
	  		  
	  		  /* Image Size Raw*/
	  		  temp = new byte[4];
	  		  System.arraycopy(b1, 20, temp, 0, 4);
	  		  streamImageSize = readInt32(temp, 0, false);
	  		  isReadSuccess = true;
	  		}
	  	  }
      	}
    } catch (Exception e) {
    	if(help){ 
    		Log.e(LOG_TAG, "EXCEPTION in GET BITMAP INFO");
    		e.printStackTrace();
    	}
    }
  	return isReadSuccess;
  }

  
  /**
   * A null value or one longer than length fails, and an empty string passes; printBarcode never
   * reaches it with empty data, because it rejects that first.
   */
  private boolean isDigitString(String value,int length) {
      int i;
      if (value==null || value.length()>length) 
       return false;
      byte[] bytes=value.getBytes();
      for (i=0;i<bytes.length;i++) {
          if (bytes[i]<'0' || bytes[i]>'9') {
              return false;
          }
      }
      return true;
  }

  /**
   * Returns the raw reply rather than a status, after the same flush, write, 700 ms pause and 6 s
   * poll as the other send helpers. It reads once into a 15-byte buffer, so at most 15 bytes come
   * back; null means a timeout (NO_RESPONSE), an exception (FAILURE) or a read that yielded
   * nothing.
   */
  private byte[] sendCommandAndReadBytes(byte[] cmdarray) {
  	int iReslen=0;
	byte[] iTempBuf = new byte[15];
	byte[] responseBuf=null;
	timedOut=false;

  	try
  	{
  		outputStream.flush();
  		inputStream.skip(inputStream.available());
  		outputStream.write(cmdarray);
  		if (help) {Log.d(LOG_TAG, "Command Sent: "+ HexString.bufferToHex(cmdarray));  		}
  		SystemClock.sleep(700);
  		startTimeoutTimer(responseTimeoutMs);
  		if (help) {Log.d(LOG_TAG, "Response Length : "  + inputStream.available());}
  		do
  		{
  			if (timedOut)
  			{
  				cancelTimeoutTimer();
  				returnCode=NO_RESPONSE;
  				return responseBuf;
  			}
  			SystemClock.sleep(100);
  		} while (inputStream.available() <= 0);
  		cancelTimeoutTimer();
  		iReslen = inputStream.read(iTempBuf);
  		if(iReslen > 0)
  		{
  			responseBuf = new byte[iReslen];
  			System.arraycopy(iTempBuf, 0, responseBuf, 0, iReslen);
  			if (help) {Log.d(LOG_TAG, "Response Received: "+ HexString.bufferToHex(responseBuf));}
  			returnCode=SUCCESS;
  		}
  	}
  	catch (Exception e)
  	{
  		e.printStackTrace();
  		returnCode=FAILURE;
  	}
  	return responseBuf;
  }

  /**
   * Joins the two arrays through ByteBuffer; if that throws, it prints the trace and returns null.
   */
  private byte[] concatBytes(byte[] arrayA, byte[] arrayB) {
  	byte[] iRetArray=null;
  	try {
  		ByteBuffer bbprnParam = new ByteBuffer();
  		bbprnParam.appendBytes(arrayA);
  		bbprnParam.appendBytes(arrayB);
  		iRetArray = bbprnParam.getBuffer();
  	} catch (Exception e) {
  		e.printStackTrace();
  	}
  	return iRetArray;
  }

  /* Thresholds a 3x3 block of quantized pixels into the top three bits of three 24-bit words */
  private int[] ditherBlock(int p1,int p2,int p3,int p4,int p5,int p6,int p7,int p8,int p9)
  {
		int o1=0,o2=0,o3=0;
		  // threshold per position in the 3x3 block
		  int thresholds[] = {1,8,4,7,6,3,5,2,9};
		  boolean b1_a=false,b1_b=false,b1_c=false,b1_d=false,b1_e=false,b1_f=false,b1_g=false,b1_h=false,b1_i=false;
		  int rasterPOutp[] = new int [3];	  
		  // A position's bit is set when its level is at or below that position's threshold.
		  // Example: with every level at 4, positions 2, 3, 4, 5, 7 and 9 pass, giving the rows
		  // 0x600000, 0xC00000 and 0xA00000. Level 9, the lightest, still sets position 9, since 9
		  // <= 9.
		  if (p1 <= thresholds[0])
		  {
			  b1_a = true;
		  }
		  if (p2 <= thresholds[1])
		  {
			  b1_b = true;
		  }
		  if (p3 <= thresholds[2])
		  {
			  b1_c = true;
		  }

		  if(b1_a==true){
			  // The three positions of a row use bits 23, 22 and 21, the top three bits of a
			  // 24-bit word, so the caller can shift them into place.
			  o1 = 0x800000;
		  }
		  if (b1_b==true) {
			  o1 = o1 | 0x400000;
		  }

		  if (b1_c == true){
			  o1 = o1 | 0x200000;
		  }

		  if (p4 <= thresholds[3]){
			  b1_d = true;
		  }
		  if (p5 <= thresholds[4]){
			  b1_e = true;
		  }
		  if (p6 <= thresholds[5]){
			  b1_f = true;
		  }
		  if(b1_d==true){
			  o2 = 0x800000;
		  }

		  if (b1_e==true){
			  o2 = o2 | 0x400000;
		  }

		  if (b1_f == true){
			  o2 = o2 | 0x200000;
		  }

		  if (p7 <= thresholds[6]){
			  b1_g = true;
		  }
		  if (p8 <= thresholds[7]){
			  b1_h = true;
		  }
		  if (p9 <= thresholds[8]){
			  b1_i = true;
		  }

		  if(b1_g==true){
			  o3 = 0x800000;
		  }

		  if (b1_h==true){
			  o3 = o3 | 0x400000;
		  }

		  if (b1_i == true){
			  o3 = o3 | 0x200000;
		  }
		  // Index 0, 1 and 2 hold the top, middle and bottom rows of the block, matching the three
		  // line buffers in printBitmapStream.
		  rasterPOutp[0] = o1;
		  rasterPOutp[1] = o2;
		  rasterPOutp[2] = o3;
		  return rasterPOutp;
  }
  
	/* Average of the largest and smallest channel value */
	int midrangeOfThree(int a, int b, int c) {
		return (maxOfThree(a, b, c) + minOfThree(a, b, c)) / 2;
	}

	/**
	 * Reverses the four bytes when not big-endian, formats them with HexString.bufferToHex and
	 * parses the text as base 16. Example: width bytes 80 01 00 00 become 00 00 01 80, whose hex
	 * text 00000180 reads as 384. Integer.parseInt rejects eight-digit hex text of 80000000 or
	 * more, so such a value throws instead of coming out negative.
	 */
	private int readInt32(byte data[], int offset, boolean isBigEndian) {
		int p;
		byte byOrderdData[] = new byte[4];
		if (isBigEndian) {
			byOrderdData[0] = data[offset];
			byOrderdData[1] = data[offset + 1];
			byOrderdData[2] = data[offset + 2];
			byOrderdData[3] = data[offset + 3];
		} else {
			byOrderdData[0] = data[offset + 3];
			byOrderdData[1] = data[offset + 2];
			byOrderdData[2] = data[offset + 1];
			byOrderdData[3] = data[offset];
		}
		String stData = HexString.bufferToHex(byOrderdData);
		p = Integer.parseInt(stData, 16);
		return p;
	}

	/**
	 * Used for the bitmap header packet. There is no 700 ms pause, so the timer starts right after
	 * the write and the poll step is 50 ms; only the first reply byte is parsed, and the outcome
	 * is stored in returnCode.
	 */
	private int sendCommandWithHeaderStatus(byte[] cmdarray, long print_timeout) {
		int iRet = NO_RESPONSE;
		if (help) {
			Log.d(LOG_TAG, "iSendRecvCommandPrnHdr");
		}
		byte[] iTempBuf = new byte[15];
		timedOut = false;
		try {
			outputStream.flush();
			inputStream.skip(inputStream.available());
			outputStream.write(cmdarray);
			if (help) {
				Log.d(LOG_TAG, "Command Sent: "
						+ HexString.bufferToHex(cmdarray));
			}
			startTimeoutTimer(print_timeout);
			if (help) {Log.d(LOG_TAG, "start timer"+print_timeout);}
			if (help) {Log.d(LOG_TAG, "Response Length : "+ inputStream.available());}
	  		do
	  		{
	  			if (timedOut)
	  			{
	  				if (help) {Log.d(LOG_TAG, "in loop towait printboolean"+print_timeout);}
	  				cancelTimeoutTimer();
	  				returnCode=NO_RESPONSE;
	  				return iRet;
	  			}
		  		SystemClock.sleep(50);
	  		} while (inputStream.available() <= 0);
	  		
	  		if (help) {Log.d(LOG_TAG, "after do while timer:"+print_timeout);}
			cancelTimeoutTimer();
	  		int available = inputStream.available();
			if (available > 0) {
				iTempBuf = new byte[available];
			}
			int iReslen = inputStream.read(iTempBuf);
			if (iReslen > 0) {
				if (help) {
					Log.d(LOG_TAG, "Response Received: "+ HexString.bufferToHex(iTempBuf, 0, iReslen));
				}
			}
			iRet = parseStatus(iTempBuf[0]);
			returnCode = iRet;
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = FAILURE;
			iRet = FAILURE;
		}
		return iRet;
	}

	/**
	 * Accepts A to Z in upper case only, 0 to 9, space and - . $ / + %; for example "AB-12" passes
	 * and "ab" fails.
	 */
	private boolean isBarcodeChar(byte chValue)
	{
	    return ( ((chValue>='A') && (chValue<='Z')) || ((chValue>='0') && (chValue<='9')) || (chValue=='-') || (chValue=='.') || (chValue=='$') || (chValue=='/') || (chValue=='+') || (chValue=='%') || (chValue==' '));
	}

	/**
	 * Empty or null input is rejected; otherwise every byte must pass isBarcodeChar.
	 */
	private boolean isBarcodeData(byte ipbuffer[])
	{
	    int i;
	    boolean bRslt=false;
	    if ((ipbuffer==null) || (ipbuffer.length==0)) {
	        return bRslt;
	    } else {
	        for (i=0;i<ipbuffer.length;i++) {
	            if (!isBarcodeChar(ipbuffer[i])) {
	                return bRslt;
	            }
	        }
	    }
	    bRslt=true;
	    return bRslt;
	}

	/**
	 * Sends one raster chunk and waits only about 100 ms, with no pause before polling. If nothing
	 * arrives, iRet keeps its starting SUCCESS; if bytes arrive, each is parsed until one is not
	 * SUCCESS.
	 */
	private int sendCommandAndPollStatus(byte baCutBuf[], int forServer) {
		int iRet = SUCCESS;
		int iReslen=0;
		try {
			outputStream.flush();
			inputStream.skip(inputStream.available());
			outputStream.write(baCutBuf);
			timedOut=false;
	  		startTimeoutTimer(100);  		
	  		if (help) {
				Log.d(LOG_TAG, "Response Length : " + inputStream.available());
			}
		  	do {
		  		// On a timeout the loop is left with break rather than a return, so the code below
		  		// still checks for input that arrived late.
		  		if (timedOut) {
		  			cancelTimeoutTimer();
		  			break;
		  		}
		  		SystemClock.sleep(50);
	  		} while (inputStream.available() <= 0);
	  		cancelTimeoutTimer();
			int i=0;
	  		int available=inputStream.available();
			if(available > 0){
				byte[] iTempBuf = new byte[available];
				iReslen = inputStream.read(iTempBuf);
				if(iReslen > 0) {
                	if (help) {
    					Log.d(LOG_TAG, "Response Received: "+ HexString.bufferToHex(iTempBuf, 0, iReslen));
    				}
				}
            	for ( i = 0; i < iReslen; i++) {
    				iRet = parseStatus(iTempBuf[i]);
    				if (iRet != SUCCESS)
    					break;
    			}
			}
			if (help) {	Log.e(LOG_TAG,	"Value i: " + i	+ ", iReslen: " + iReslen + ", iRet: " + iRet); }			
		} catch (Exception e) {
			e.printStackTrace();
			iRet=FAILURE;
		}
		return iRet;
	}

	/**
	 * Guarded byte-array version of printTextLine: license, stream swap, empty check and printer
	 * status come first, and the outcome ends up only in returnCode.
	 */
	private void printTextLineChecked(byte[] data)
	{
       if(setup.isLicenseValid() == false) {
            returnCode = DEMO_VERSION;
            return;
        }
        if (setup.isAutoReconnect()){
           if (setup.isStreamsChanged() == true) {
                reinitStreams();
            }
        }
	    if ((data==null) || (data.length==0)) {
	        returnCode=PARAM_ERROR;
	        return;
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS) {
	        returnCode=status;
	        return;
	    }
	    if (inputStream==null || outputStream == null) {
	        returnCode=FAILURE; 
	        return;
	    }
	  	printTextLine(outputStream,inputStream,data);
	}

	/**
	 * enable maps to 0x00 and disable to 0x01, the reverse of the 1 and 0 that setPrintStyle uses;
	 * the reply limit here is 40 s.
	 */
	private int setPanelButtons(OutputStream outstream, InputStream instream, boolean enable){
		ByteBuffer bbprnParam = new ByteBuffer();
		if(enable==true) {
			bbprnParam.appendByte((byte) 0x00);
		} else {
			bbprnParam.appendByte((byte) 0x01);
		}
		byte[] setEnable = bbprnParam.getBuffer();
        byte[] printbuf=concatBytes(PANEL_BUTTONS, setEnable);     
        HexString.bufferToHex(printbuf);
        return sendCommandAwaitStatus(printbuf, 40000);
	}

	/**
	 * Appends 0x0A unless the data already ends in 0x0A or 0x0D, sends it with a 2 s limit and
	 * stores the outcome in returnCode as well as returning it.
	 */
	private int printTextLine(OutputStream outstream, InputStream instream,
			byte[] chTextdata) {
		ByteBuffer bbprnParam = new ByteBuffer();
		bbprnParam.appendBytes(chTextdata);
		if (chTextdata[(chTextdata.length - 1)] != 0x0A && chTextdata[(chTextdata.length - 1)] != 0x0D) {
			bbprnParam.appendByte((byte) 0x0A);
		}
		byte[] printbuf = bbprnParam.getBuffer();
		printbuf = concatBytes(printbuf, null);
		HexString.bufferToHex(printbuf);
		returnCode = sendCommandAwaitStatus(printbuf, 2000);
		return returnCode;
	}
	
	/**
	 * Besides the usual license, stream-swap and printer-status steps, it requires LEGEND_ESC
	 * emulation and returns NOT_SUPPORTED otherwise.
	 */
	private int setPanelButtonsChecked(boolean enable) {
	    int iRet = FAILURE;
	    if(setup.isLicenseValid() == false) {
	    	iRet = DEMO_VERSION;
	    	return iRet;
	    }
	    if (setup.isAutoReconnect()){
	    	if (setup.isStreamsChanged() == true) {
	    		reinitStreams();
	        }
	    }
	    // The emulation check comes before checkPrinterStatus, so an unsupported mode returns
	    // without any device verification.
	    if (setup.getEmulationMode()!=Setup.EmulationMode.LEGEND_ESC) {
	      iRet=NOT_SUPPORTED;
	      return iRet;
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS) {
	      iRet=status;
	      return iRet;
	    }
	    iRet = setPanelButtons(outputStream,inputStream,enable);
	    return iRet;
	}
	
	private int setBarcodeHeight(OutputStream outstream, InputStream instream,
			int barcodeHeight){
		int iret;
		// A height below 0x78 (120) or above 0xFF is refused with PARAM_ERROR before anything is
		// sent.
		if (barcodeHeight < 0x78 || barcodeHeight > 0xFF)
			return PARAM_ERROR;
		ByteBuffer bbprnParam = new ByteBuffer();
		bbprnParam.appendByte((byte) barcodeHeight);
		byte[] setEnable = bbprnParam.getBuffer();
		byte[] printbuf = concatBytes(BARCODE_HEIGHT, setEnable);
		HexString.bufferToHex(printbuf);
		iret = sendCommandAwaitStatus(printbuf, 2000);
		return iret;
	}

	private int setBarcodePositionChecked(int barcodePosition) {
	    int iRet = FAILURE;
	    if(setup.isLicenseValid() == false) {
	      iRet = DEMO_VERSION;
	      return iRet;
	    }
	    if (setup.isAutoReconnect()){
	       if (setup.isStreamsChanged() == true) {
	    	   reinitStreams();
	        }
	    }
	    if (setup.getEmulationMode()!=Setup.EmulationMode.LEGEND_ESC) {
	      iRet=NOT_SUPPORTED;
	      return iRet;
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS ) {
	      iRet=status;
	      return iRet;
	    }
	    iRet = setBarcodePosition(outputStream,inputStream,barcodePosition);
	    return iRet;
	}
	
	/**
	 * Any value other than the three position constants returns PARAM_ERROR without sending
	 * anything.
	 */
	private int setBarcodePosition(OutputStream outstream, InputStream instream,
			int barcodePosition){
		int iret;
		ByteBuffer bbprnParam = new ByteBuffer();
		if (barcodePosition == BARCODE_POSITION_TOP) {
			bbprnParam.appendByte((byte) 0x01);
		} else if (barcodePosition == BARCODE_POSITION_BOTTOM) {
			bbprnParam.appendByte((byte) 0x02);
		} else if (barcodePosition == BARCODE_POSITION_DEFAULT) {
			bbprnParam.appendByte((byte) 0x00);
		} else
			return PARAM_ERROR; 			
		byte[] setEnable = bbprnParam.getBuffer();
		byte[] printbuf = concatBytes(BARCODE_TEXT_POSITION, setEnable);
		HexString.bufferToHex(printbuf);
		iret = sendCommandAwaitStatus(printbuf, 2000);
		return iret;
	}


  /**
   * Takes the current streams from setup and clears its changed flag, so the next guarded call
   * does not swap them again; the send helpers write to these fields, not to the stream arguments
   * passed to the private methods.
   */
  private void reinitStreams() {
	inputStream = setup.getInputStream();
	outputStream = setup.getOutputStream();
	setup.setStreamsChanged(false);
	if(help) {Log.d(LOG_TAG,"IO streams Printer re initialized");}
  }

  private int setAlignmentChecked(int alignmentType)
  {
    int iRet = FAILURE;
    if(setup.isLicenseValid() == false) {
      iRet = DEMO_VERSION;
      return iRet;
    }
    if (setup.isAutoReconnect()){
      if (setup.isStreamsChanged() == true) {
    	  reinitStreams();
        }
    }
    if (setup.getEmulationMode()!=Setup.EmulationMode.LEGEND_ESC) {
      iRet=NOT_SUPPORTED;
      return iRet;
    }
    int status=checkPrinterStatus();
    if (status!=SUCCESS) {
      iRet=status;
      return iRet;
    }
    iRet = setAlignment(outputStream,inputStream,alignmentType);
    return iRet;
  }

  /**
   * Unlike setAlignmentChecked it has no emulation-mode check, so in any mode that
   * checkPrinterStatus accepts it goes on to setPrintMode.
   */
  private int setPrintModeChecked(int printMode){
	    int iRet = FAILURE;
	    if(setup.isLicenseValid() == false) {
	      iRet = DEMO_VERSION;
	      return iRet;
	    }
	    if (setup.isAutoReconnect()){
	        if (setup.isStreamsChanged() == true) {
	        	reinitStreams();
	        }
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS) {
	      iRet=status;
	      return iRet;
	    }
	    iRet = setPrintMode(outputStream,inputStream,printMode);
	    return iRet;
	}

  /**
   * Timer task that ends a junk flush: it interrupts the drain thread, drops the reference to it
   * and sets junkDone, which both the thread's own loop and flushJunkData's wait loop watch.
   */
  private TimerTask createInterruptTask() {
	return new TimerTask() {
		@Override
		public void run() {
			if (help) {
				Log.d(LOG_TAG, "Timer Task to interrupt thread.........");
			}
			junkThread.setUncaughtExceptionHandler(null);
			junkThread.interrupt();
			junkThread = null;
			junkDone = true;
		}
	};
  }

  /**
   * Same gate order as setAlignmentChecked: license, stream swap, LEGEND_ESC check, printer
   * status, then the command.
   */
  private int setLineSpacingChecked(int lineSpacing){
	    int iRet = FAILURE;
	    if(setup.isLicenseValid() == false) {
	      iRet = DEMO_VERSION;
	      return iRet;
	    }
	    if (setup.isAutoReconnect()){
	        if (setup.isStreamsChanged() == true) {
	        	reinitStreams();
	        }
	    }
	    if (setup.getEmulationMode()!=Setup.EmulationMode.LEGEND_ESC) {
	      iRet=NOT_SUPPORTED;
	      return iRet;
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS) {
	      iRet=status;
	      return iRet;
	    }
	    iRet = setLineSpacing(outputStream,inputStream,lineSpacing);
	    return iRet;		
	}

  /**
   * Sends PRINT_AND_RETURN alone and allows 4 s for the reply.
   */
  private int printPageBuffer(OutputStream outstream, InputStream instream) {
	  byte[] printbuf = concatBytes(PRINT_AND_RETURN, null);
	  HexString.bufferToHex(printbuf);
	  return sendCommandAwaitStatus(printbuf, 4000);
  }

  /**
   * Sends the five-byte RESET sequence in one write and allows 4 s for the reply.
   */
  private int resetPrinter(OutputStream outstream, InputStream instream) {
	  byte[] printbuf = concatBytes(RESET, null);
	  HexString.bufferToHex(printbuf);
	  return sendCommandAwaitStatus(printbuf, 4000);
  }

  private int runDiagnose(OutputStream outstream, InputStream instream) {
	  if (help) {
		  Log.d(LOG_TAG, "iDiagnose_Esc");
	  }
	  byte[] printbuf = concatBytes(DIAGNOSE, null);
	  HexString.bufferToHex(printbuf);
	  return sendCommandAwaitStatus(printbuf, 2000);
  }

  private int clearBuffer(OutputStream outstream, InputStream instream) {
	  if (help) {
		  Log.d(LOG_TAG, "ClearBuffer_PM");
	  }
	  byte[] printbuf = concatBytes(CANCEL_BUFFER, null);
	  HexString.bufferToHex(printbuf);
	  int iret = sendCommandAwaitStatus(printbuf, 2000);
	  // no reply to the cancel command counts as success
	  return iret == NO_RESPONSE ? SUCCESS : iret;
  }

  /**
   * Any value other than the six font constants returns PARAM_ERROR before anything is sent.
   */
  private int setFontProperties(OutputStream outstream, InputStream instream,
			int fontProperty) {
	  int fontValue;
	  switch (fontProperty) {
		  case FONT_SET_UNDERLINE:
			  fontValue = 5;
			  break;
		  case FONT_SET_DOUBLE_HEIGHT:
			  fontValue = 4;
			  break;
		  case FONT_SET_REVERSE_PRINT:
			  fontValue = 3;
			  break;
		  case FONT_SET_INVERSE_PRINT:
			  fontValue = 2;
			  break;
		  case FONT_DEFAULT_8X16:
			  fontValue = 1;
			  break;
		  case FONT_DEFAULT_16X16:
			  fontValue = 0;
			  break;
		  default:
			  return PARAM_ERROR;
	  }
	  ByteBuffer bbprnParam = new ByteBuffer();
	  bbprnParam.appendByte((byte) fontValue);
	  byte[] setValue = bbprnParam.getBuffer();
	  byte[] printbuf = concatBytes(FONT_PROPERTIES, setValue);
	  HexString.bufferToHex(printbuf);
	  return sendCommandAwaitStatus(printbuf, 2000);
  }

  private int setDefaultLineSpacing(OutputStream outstream, InputStream instream) {
	  byte[] printbuf = concatBytes(DEFAULT_LINE_SPACING, null);
	  HexString.bufferToHex(printbuf);
	  return sendCommandAwaitStatus(printbuf, 2000);
  }

  /**
   * Only PAGE_MODE and STANDARD_MODE are accepted; each is sent as a bare two-byte command, with 6
   * s allowed for the reply.
   */
  private int setPrintMode(OutputStream outstream, InputStream instream,
			int printMode) {
	  byte[] printbuf;
	  if (printMode == PAGE_MODE) {
			printbuf = concatBytes(SELECT_PAGE_MODE, null);
	  } else if (printMode == STANDARD_MODE) {
			printbuf = concatBytes(SELECT_STANDARD_MODE, null);
	  } else
			return PARAM_ERROR;		  		
	  HexString.bufferToHex(printbuf);
	  return sendCommandAwaitStatus(printbuf, 6000);
  }

  /**
   * The drain thread is started before its stop task is scheduled, so when the task fires 200 ms
   * later it finds junkThread set, unless cancelJunkTimer has already cleared it.
   */
  private void startJunkTimer() {
		try {
			if (help) {
				Log.i(LOG_TAG, "Start Junk Timer.........");
			}
			this.junkThread = new JunkFlushThread();
			junkThread.start();
			junkTimer = new Timer();
			junkTask = createInterruptTask();
			junkTimer.schedule(junkTask, junkTimeoutMs);
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

  /**
   * Left, center and right become the parameter bytes 0, 1 and 2; any other value returns
   * PARAM_ERROR.
   */
  private int setAlignment(OutputStream outstream, InputStream instream,
			int alignmentType) {
	    int iret;
	    ByteBuffer bbprnParam = new ByteBuffer();
		if (alignmentType == ALIGN_LEFT) {
			bbprnParam.appendByte((byte) 0x00);
		} else if (alignmentType == ALIGN_CENTER) {
			bbprnParam.appendByte((byte) 0x01);
		} else if (alignmentType == ALIGN_RIGHT) {
			bbprnParam.appendByte((byte) 0x02);
		} else
			return PARAM_ERROR;
		byte[] setEnable = bbprnParam.getBuffer();
		byte[] printbuf = concatBytes(ALIGNMENT, setEnable);
		HexString.bufferToHex(printbuf);
		iret = sendCommandAwaitStatus(printbuf, 2000);
		return iret;
  }

  /**
   * Interrupts the drain thread if there is one, cancels its Timer, clears all three references
   * and sets junkDone; flushJunkData calls it once its wait has ended.
   */
  private void cancelJunkTimer() {
		try {
			if (help) {
				Log.i(LOG_TAG, "Cancel Junk Timer.........");
			}
			if (junkThread != null)
				junkThread.interrupt();
			junkThread = null;
			if (junkTimer != null)
				junkTimer.cancel();
			junkTask = null;
			junkTimer = null;
			junkThread = null;
			junkDone = true;
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

  /**
   * Any value from 0 to 255 goes out as one byte after LINE_SPACING.
   */
  private int setLineSpacing(OutputStream outstream, InputStream instream,
			int lineSpacing){
		int iret;
		if (lineSpacing < 0x00 || lineSpacing > 0xFF)
			return PARAM_ERROR;
		ByteBuffer bbprnParam = new ByteBuffer();
		bbprnParam.appendByte((byte) lineSpacing);
		byte[] setEnable = bbprnParam.getBuffer();
		byte[] printbuf = concatBytes(LINE_SPACING, setEnable);
		HexString.bufferToHex(printbuf);
		iret = sendCommandAwaitStatus(printbuf, 2000);
		return iret;
	}

  /**
   * junkDone is cleared before the thread starts, so that neither loop ends at once. This thread
   * then polls every 50 ms until the stop task or the drain thread sets the flag, about 200 ms
   * later, and finally waits another 500 ms.
   */
  private void flushJunkData() {
		try {
 			if (help) {
				Log.i(LOG_TAG, "FlushJunkData");
			}

			junkDone = false;
			startJunkTimer();

			do {
				if (help) {
					Log.e(LOG_TAG, "Waiting for Junk......!");
				}
				SystemClock.sleep(50);
			} while (junkDone == false);

			cancelJunkTimer();
			cancelJunkTimer();
			if (help) {
				Log.i(LOG_TAG, "Just a sleep......!");
			}
			SystemClock.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

  /**
   * Sends one tab byte; the outcome is kept only in returnCode.
   */
  private void horizontalTab(OutputStream outstream, InputStream instream) {
	  	byte[] printbuf = concatBytes(HORIZONTAL_TAB, null);
	  	HexString.bufferToHex(printbuf);
	  	returnCode = sendCommandAwaitStatus(printbuf, 2000);
	}

  /**
   * Called from the send loops and from the timeout task itself; when no Timer is set, the call
   * throws inside the try and only stores FAILURE in returnCode.
   */
  private void cancelTimeoutTimer() {
		try {
			timeoutTimer.cancel();
			this.timeoutTask = null;
			timeoutTimer = null;
			if (help) {
				Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
			}
		} catch (Exception e) {
			returnCode = FAILURE;
		}
  }

  /**
   * Synchronized on this instance, so two threads using the same instance verify the device one at
   * a time. Setup must be activated and in one of the three ESC emulation modes before the license
   * mode is examined.
   */
  synchronized private int checkPrinterStatus(){
	  int iParamCheckStatus = NOT_ACTIVATED;
	  	if (setup.isActivated()) {
	  		Setup.EmulationMode lEmulModeReference;
	  		lEmulModeReference = setup.getEmulationMode();
	  		// Any other emulation mode gives NOT_SUPPORTED without handing the streams to setup.
	  		if ((lEmulModeReference == Setup.EmulationMode.PRIDE_ESC) || (lEmulModeReference == Setup.EmulationMode.LEGEND_ESC) || lEmulModeReference == Setup.EmulationMode.BOTH_GEN_ESC) {
	  			setup.setStreams(outputStream, inputStream);
	  			// DEVICE_LIST runs verifyDevice only until setup reports the device verified, and
	  			// a failed verification gives INVALID_DEVICE_ID. A license mode other than the
	  			// three tested keeps the starting NOT_ACTIVATED.
	  			if (setup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) { // device
	  				if (setup.isDeviceVerified()) {
	  					iParamCheckStatus = SUCCESS;
	  				} else {
	  					int iQueryStatus = setup.verifyDevice(null, outputStream, inputStream);
	  					if (iQueryStatus == SUCCESS) {
	  						iParamCheckStatus = SUCCESS;
	  					} else {
	  						iParamCheckStatus = INVALID_DEVICE_ID;
	  					}
	  				}
	  			} else if (setup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) { // Full
	  				iParamCheckStatus = SUCCESS;
	  			} else if (setup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) { // Demo
	  				iParamCheckStatus = SUCCESS;
	  			}
	  		} else {
	  			iParamCheckStatus = NOT_SUPPORTED;
	  		}
	  	} else {
	  		iParamCheckStatus = NOT_ACTIVATED;
	  	}
	  return iParamCheckStatus;
  }

  /**
   * Blocks the calling thread for 3 s. Each send helper stops parsing at the first non-SUCCESS
   * byte, so one send is delayed by at most one such pause.
   */
  private void pauseAfterError(){
	  if(help)Log.d(LOG_TAG, "<<<<<<<<< Doing Delay >>>>>>>>>>");
	  try {
	    SystemClock.sleep(3000);
	  } catch (Exception e) {
	    return;
	  }
	  if(help)Log.d(LOG_TAG, "<<<<<<<<< Done Delay >>>>>>>>>>>>");
  }

  /**
   * When it fires, it cancels the Timer, stores FAILURE in returnCode and only then raises
   * timedOut; the waiting loop sees the flag within one poll step of 50 or 100 ms.
   */
  private TimerTask createTimeoutTask() {
		return new TimerTask() {
			@Override
			public void run() {
				Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");
				cancelTimeoutTimer();
				returnCode=FAILURE;
				timedOut = true;
			}
		};
  }

  /**
   * Usual gates, with no emulation check, before printPageBuffer.
   */
  private int printPageBufferChecked(){
	  int iParamCheckStatus = FAILURE;
	    if(setup.isLicenseValid() == false) {
	      iParamCheckStatus = DEMO_VERSION;
	      return iParamCheckStatus;
	    }
	    if (setup.isAutoReconnect()){
	      if (setup.isStreamsChanged() == true) {
	        reinitStreams();
	      }
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS ) {
	      iParamCheckStatus = status;
	    } else {
	      iParamCheckStatus = printPageBuffer(outputStream,inputStream);
	    }
	    return iParamCheckStatus;
  }

  /**
   * Sends the cancel command to clear the print buffer without printing
   */
  private int clearBufferChecked(){
    int iParamCheckStatus = FAILURE;
    if(setup.isLicenseValid() == false) {
      iParamCheckStatus = DEMO_VERSION;
      return iParamCheckStatus;
    }
    if (setup.isAutoReconnect()){
      if (setup.isStreamsChanged() == true) {
        reinitStreams();
      }
    }
    int status=checkPrinterStatus();
    if (status!=SUCCESS ) {
      iParamCheckStatus = status;
    } else {
      iParamCheckStatus = clearBuffer(outputStream,inputStream);
    }
    return iParamCheckStatus;
  }

  /**
   * Besides the usual gates it requires LEGEND_ESC and non-null streams; only then does it send
   * DEFAULT_LINE_SPACING.
   */
  private int setDefaultLineSpacingChecked(){
	  int iParamCheckStatus = FAILURE;
	    if(setup.isLicenseValid() == false) {
	      iParamCheckStatus = DEMO_VERSION;
	      return iParamCheckStatus;
	    }
	    if (setup.isAutoReconnect()){
	      if (setup.isStreamsChanged() == true) {
	        reinitStreams();
	      }
	    }
	    if (setup.getEmulationMode()!=Setup.EmulationMode.LEGEND_ESC) {
	      iParamCheckStatus=NOT_SUPPORTED;
	      return iParamCheckStatus;
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS) {
	      iParamCheckStatus=status;
	      return iParamCheckStatus;
	    }
	    if (inputStream==null || outputStream == null) {
	      iParamCheckStatus=FAILURE; 
	    } else {
	      iParamCheckStatus = setDefaultLineSpacing(outputStream,inputStream);
	    }
	    return iParamCheckStatus;
  }


  /**
   * On ties the later argument is returned, which holds the same value: 5, 5, 3 takes the g branch
   * and gives 5.
   */
  int maxOfThree(int r, int g, int b) {
	if (r > g) {
		if (r > b) {
			return r;
		} else {
			return b;
		}
	} else if(g>b){
		return g;
	} else
		return b;
  }

  /**
   * Mirror of maxOfThree with < in place of >: 9, 2, 7 returns g, that is 2.
   */
  int minOfThree(int r, int g, int b) {
	if (r < g) {
		if (r < b) {
			return r;
		} else {
			return b;
		}
	} else if(g<b){
		return g;
	} else
		return b;
  }

  /**
   * Prints a barcode of the given type.
   *
   * @param iBarcodeType : one of the BARCODE_* types
   * @param bBarcodeData : barcode data
   */
  public int iBarcodePrint(int iBarcodeType, byte[] bBarcodeData){
  	  	int iParamCheckStatus = FAILURE;
	    if(setup.isLicenseValid() == false) {
	    	iParamCheckStatus = DEMO_VERSION; 	
	    	return iParamCheckStatus;
	    }
	    if (setup.isAutoReconnect()){
	      if (setup.isStreamsChanged() == true) {
	        reinitStreams();
	      }
	    }
	    // The status check runs after the stream swap, so verification and the command use the
	    // same current streams.
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS ) {
	      iParamCheckStatus=status;
	    } else {
	      iParamCheckStatus = printBarcode(outputStream, inputStream, iBarcodeType, bBarcodeData);
	    }
	    return iParamCheckStatus;
  }

  /**
   * Prints a monochrome bitmap read from a raw resource.
   */
  public int iBmpPrint(Context context, int iRawFileId){
		int iParamCheckStatus = FAILURE;
	   	if(setup.isLicenseValid() == false) {
	   		iParamCheckStatus = DEMO_VERSION;
	   		return iParamCheckStatus;
	   	}
	    if (setup.isAutoReconnect()){
	    	if (setup.isStreamsChanged() == true) {
	    		reinitStreams();
	    	}
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS ) {
	    	iParamCheckStatus=status;
	    } else {
	    	InputStream resourceStream = null;
	    	try {
	    		if (help) {
	    			Log.d(LOG_TAG, "Extracting the resourse");
	    		}
	    		// openRawResource throws for an unknown id, and that becomes BMP_FILE_ERROR before
	    		// the emulation mode is checked.
	    		resourceStream = context.getResources().openRawResource(iRawFileId);
	    		if (help) {
	    			Log.d(LOG_TAG, "Resourse extracted");
	    		}
			} catch (Exception e) {
				if (help) {
					Log.d(LOG_TAG, "Resource not found");
				}
				return BMP_FILE_ERROR;
			}
	    	Setup.EmulationMode emMode = setup.getEmulationMode();
	    	// PRIDE_ESC and BOTH_GEN_ESC print on the threshold path, while LEGEND_ESC closes the
	    	// resource and returns NOT_SUPPORTED; the final else covers any other mode.
	    	if(emMode == Setup.EmulationMode.PRIDE_ESC) {
	    		iParamCheckStatus = printBitmapFromStream(outputStream, resourceStream, false);
			} else if(emMode == Setup.EmulationMode.LEGEND_ESC) { 
				try { resourceStream.close(); } catch (Exception e) { }
				iParamCheckStatus=NOT_SUPPORTED;
            } else if(emMode == Setup.EmulationMode.BOTH_GEN_ESC) {
        		iParamCheckStatus = printBitmapFromStream(outputStream, resourceStream, false);
	    	} else {
	    	  	iParamCheckStatus=NOT_SUPPORTED;
	    	}	    	
	    }
	    return iParamCheckStatus;
  }

  /**
   * Prints a monochrome bitmap file.
   *
   * @param fBmpFile : bitmap file to be printed
   */
  public int iBmpPrint(File fBmpFile){
		int iParamCheckStatus = FAILURE;
	   	if(setup.isLicenseValid() == false) {
	   		iParamCheckStatus = DEMO_VERSION;
	   		return iParamCheckStatus;
	   	}
	    if (setup.isAutoReconnect()){
	    	if (setup.isStreamsChanged() == true) {
	    		reinitStreams();
	    	}
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS ) {
	    	iParamCheckStatus=status;
	    } else {
	    	FileInputStream fileStream = null;
	    	try {
	    		// A missing or unreadable file gives BMP_FILE_ERROR before the emulation mode is
	    		// checked.
	    		fileStream = new FileInputStream(fBmpFile);
			} catch (Exception e) {
				e.printStackTrace();
				return BMP_FILE_ERROR;
			} 	    	
	    	Setup.EmulationMode emMode = setup.getEmulationMode();
	    	if(emMode == Setup.EmulationMode.PRIDE_ESC) {
	    		iParamCheckStatus = printBitmapFromStream(outputStream, fileStream, false);
			} else if(emMode == Setup.EmulationMode.LEGEND_ESC) { 
				try { fileStream.close(); } catch (Exception e) { }
				iParamCheckStatus=NOT_SUPPORTED;
            } else if(emMode == Setup.EmulationMode.BOTH_GEN_ESC) {
        		iParamCheckStatus = printBitmapFromStream(outputStream, fileStream, false);
	    	} else {
	    	  	iParamCheckStatus=NOT_SUPPORTED;
	    	}	    	
	    }
	    return iParamCheckStatus;
  }

  /**
   * Prints a monochrome bitmap read from an input stream.
   */
  public int iBmpPrint( InputStream isBmpDataInpStream){
  		int iParamCheckStatus = FAILURE;
  		if(setup.isLicenseValid() == false) {
  			iParamCheckStatus = DEMO_VERSION;
  			return iParamCheckStatus;
  		}
  		if (setup.isAutoReconnect()){
  			if (setup.isStreamsChanged() == true) {
  				reinitStreams();
  			}
  		}
  		int status=checkPrinterStatus();
  		if (status!=SUCCESS ) {	
  			iParamCheckStatus=status;
  		} else {	
  			// The caller's stream is not closed on the NOT_SUPPORTED branches; on the print
  			// branches printBitmapFromStream takes over closing it.
  			Setup.EmulationMode emMode = setup.getEmulationMode();
  			if(emMode == Setup.EmulationMode.PRIDE_ESC) {
  				iParamCheckStatus = printBitmapFromStream(outputStream, isBmpDataInpStream, false);
  			} else if(emMode == Setup.EmulationMode.LEGEND_ESC) {  
  				iParamCheckStatus=NOT_SUPPORTED;
              } else if(emMode == Setup.EmulationMode.BOTH_GEN_ESC) {
            	  iParamCheckStatus = printBitmapFromStream(outputStream, isBmpDataInpStream, false);
  			} else {
  				iParamCheckStatus=NOT_SUPPORTED;
  			}	
  		}
  		return iParamCheckStatus;
  }

  /**
   * Turns a print style (underline, inverse, 180 degree reverse) on or off.
   */
  public int iChangeFontStyle(int iStyle, boolean blSet)
  {
	  int iParamCheckStatus = FAILURE;
	    if(setup.isLicenseValid() == false) {
	      iParamCheckStatus = DEMO_VERSION;
	      return iParamCheckStatus;
	    }
	    if (setup.isAutoReconnect()){
	      if (setup.isStreamsChanged() == true) {
	        reinitStreams();
	      }
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS) {
	      iParamCheckStatus=status;
	      return iParamCheckStatus;
	    }
	    // Reached only after checkPrinterStatus returned SUCCESS; a null stream here still gives
	    // FAILURE without sending.
	    if (inputStream==null || outputStream == null) {
	      iParamCheckStatus=FAILURE; 
	    } else {
	    	iParamCheckStatus = setPrintStyle(outputStream,inputStream,iStyle ,blSet);
	    }
		return iParamCheckStatus;
  }

  /**
   * Unlike most public methods it skips the license check and goes straight to the stream swap and
   * the printer status.
   */
  public int iDiagnose(){
	    if (setup.isAutoReconnect()){
	      if (setup.isStreamsChanged() == true) {
	        reinitStreams();
	      }
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS ) {
	      return status;
	    } else {
	      status = runDiagnose(outputStream,inputStream);
	    }
	    return status;
  }

  /**
   * Returns the last stored return code
   */

public int iGetReturnCode(){
  // Guarded int methods that fail a check before sending leave returnCode as it was, so it
  // reflects the last send, timeout or void or String call.
  return returnCode;
}

  /**
   * Prints a grayscale (dithered) bitmap read from a raw resource.
   */
  public int iGrayscalePrint(Context context, int iRawFileId) {
  		int iParamCheckStatus = FAILURE;
  		if(setup.isLicenseValid() == false) {
  			iParamCheckStatus = DEMO_VERSION;
  			return iParamCheckStatus;
  		}
  		if (setup.isAutoReconnect()){
  			if (setup.isStreamsChanged() == true) {
  				reinitStreams();
  			}
  		}
  		int status=checkPrinterStatus();
  		if (status!=SUCCESS ) {	
  			iParamCheckStatus=status;
  		} else {	
  			InputStream resourceStream = null;
  			try {
  				if (help) {
  					Log.d(LOG_TAG, "Extracting the resourse");
  				}
  				resourceStream = context.getResources().openRawResource(iRawFileId);
  				if (help) {
  					Log.d(LOG_TAG, "Resourse extracted");
  				}
  			} catch (Exception e) {
  				if (help) {
  					Log.d(LOG_TAG, "Resource not found");
  				}
  				return BMP_FILE_ERROR;
  			}
  			Setup.EmulationMode emMode = setup.getEmulationMode();
  			if(emMode == Setup.EmulationMode.PRIDE_ESC) {
  				// Same branching as iBmpPrint, but with doGrayscalePrint set to true, so the image
  				// is dithered in 3x3 blocks.
  				iParamCheckStatus = printBitmapFromStream(outputStream, resourceStream, true);
  			} else if(emMode == Setup.EmulationMode.LEGEND_ESC) {  
  				try { resourceStream.close(); } catch (Exception e) { }
  				iParamCheckStatus=NOT_SUPPORTED;
              } else if(emMode == Setup.EmulationMode.BOTH_GEN_ESC) {
            	  iParamCheckStatus = printBitmapFromStream(outputStream, resourceStream, true);
  			} else {
  				iParamCheckStatus=NOT_SUPPORTED;
  			}	
  		}
  		return iParamCheckStatus;
  }

 /**
   * Prints a grayscale (dithered) bitmap read from an input stream.
   */
  public int iGrayscalePrint( InputStream isBmpDataInpStream ) {
  		int iParamCheckStatus = FAILURE;
  		if(setup.isLicenseValid() == false) {
  			iParamCheckStatus = DEMO_VERSION;
  			return iParamCheckStatus;
  		}
  		if (setup.isAutoReconnect()){
  			if (setup.isStreamsChanged() == true) {
  				reinitStreams();
  			}
  		}
  		int status=checkPrinterStatus();
  		if (status!=SUCCESS ) {	
  			iParamCheckStatus=status;
  		} else {	
  			Setup.EmulationMode emMode = setup.getEmulationMode();
  			if(emMode == Setup.EmulationMode.PRIDE_ESC) {
  				// Same branching as the stream overload of iBmpPrint, with dithering switched on;
  				// the caller's stream stays open on the NOT_SUPPORTED branches.
  				iParamCheckStatus = printBitmapFromStream(outputStream, isBmpDataInpStream, true);
  			} else if(emMode == Setup.EmulationMode.LEGEND_ESC) {  
  				iParamCheckStatus=NOT_SUPPORTED;
              } else if(emMode == Setup.EmulationMode.BOTH_GEN_ESC) {
            	  iParamCheckStatus = printBitmapFromStream(outputStream, isBmpDataInpStream, true);
  			} else {
  				iParamCheckStatus=NOT_SUPPORTED;
  			}	
  		}
  		return iParamCheckStatus;
  }

  /**
   * Prints a grayscale (dithered) bitmap file.
   *
   * @param fBmpFile : bitmap file to be printed
   */
  public int iGrayscalePrint(File fBmpFile){
	  int iParamCheckStatus = FAILURE;
	  	if(setup.isLicenseValid() == false) {
	  		iParamCheckStatus = DEMO_VERSION;
	  		return iParamCheckStatus;
	  	}
	    if (setup.isAutoReconnect()){
	    	if (setup.isStreamsChanged() == true) {
	    		reinitStreams();
	    	}
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS ) {
	    	iParamCheckStatus=status;
	    } else {
	    	FileInputStream fileStream = null;
	    	try {
	    		fileStream = new FileInputStream(fBmpFile);
			} catch (Exception e) {
				e.printStackTrace();
				return BMP_FILE_ERROR;
			} 	    	
	    	Setup.EmulationMode emMode = setup.getEmulationMode();
	    	if(emMode == Setup.EmulationMode.PRIDE_ESC) {
	    		// Same branching as the File overload of iBmpPrint, with dithering switched on.
	    		iParamCheckStatus = printBitmapFromStream(outputStream, fileStream, true);
			} else if(emMode == Setup.EmulationMode.LEGEND_ESC) { 
				try { fileStream.close(); } catch (Exception e) { }
				iParamCheckStatus=NOT_SUPPORTED;
            } else if(emMode == Setup.EmulationMode.BOTH_GEN_ESC) {
        		iParamCheckStatus = printBitmapFromStream(outputStream, fileStream, true);
	    	} else {
	    	  	iParamCheckStatus=NOT_SUPPORTED;
	    	}	    	
	    }
	    return iParamCheckStatus;
  }

 /**
   * Feeds paper by the given amount in millimeters or lines.
   */
  public int iPaperFeed(int iType, int iFeedValue ){  
  	int iParamCheckStatus = FAILURE;
    if(setup.isLicenseValid() == false) {
      iParamCheckStatus = DEMO_VERSION;
      return iParamCheckStatus;
    }
    if (setup.isAutoReconnect()){
      if (setup.isStreamsChanged() == true) {
        reinitStreams();
      }
    }
    int status=checkPrinterStatus();
    if (status!=SUCCESS ) {
      iParamCheckStatus=status;
    } else {
      // printPaperFeed checks the unit and the 0..255 range before sending anything.
      iParamCheckStatus = printPaperFeed(outputStream,inputStream,iType ,iFeedValue);
    }
    return iParamCheckStatus;
  }

  public int iReset(){
	    int iParamCheckStatus = FAILURE;
	    if(setup.isLicenseValid() == false) {
	      iParamCheckStatus = DEMO_VERSION;
	      return iParamCheckStatus;
	    }
	    if (setup.isAutoReconnect()){
	      if (setup.isStreamsChanged() == true) {
	        reinitStreams();
	      }
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS ) {
	      iParamCheckStatus=status;
	    } else {    
	      // Sent only after the license, stream-swap and status steps pass; the reply limit is 4
	      // s.
	      iParamCheckStatus = resetPrinter(outputStream,inputStream);
	    }
	    return iParamCheckStatus;
  }

   /**
   * Sets the barcode height (120 to 255).
   */
  public int iSetBarcodeHeight(int iHeight) {
	  int iParamCheckStatus = FAILURE;
	    if(setup.isLicenseValid() == false) {
	      iParamCheckStatus = DEMO_VERSION;
	      return iParamCheckStatus;
	    }
	    if (setup.isAutoReconnect()){
	      if (setup.isStreamsChanged() == true) {
	        reinitStreams();
	      }
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS ) {
	      iParamCheckStatus=status;
	    } else {    
	      // setBarcodeHeight enforces the 120..255 range before sending anything.
	      iParamCheckStatus = setBarcodeHeight(outputStream,inputStream,iHeight);
	    }
	    return iParamCheckStatus;
  }

  public int iSetFontProperties(int iFontProperty){
	  	int iParamCheckStatus = FAILURE;
	    if(setup.isLicenseValid() == false) {
	      iParamCheckStatus = DEMO_VERSION;
	      return iParamCheckStatus;
	    }
	    if (setup.isAutoReconnect()){
	      if (setup.isStreamsChanged() == true) {
	        reinitStreams();
	      }
	    }
	    int status=checkPrinterStatus();
	    if (status!=SUCCESS ) {
	      iParamCheckStatus=status;
	    } else {    
	      // An unknown font constant returns PARAM_ERROR from setFontProperties without sending
	      // anything.
	      iParamCheckStatus = setFontProperties(outputStream,inputStream,iFontProperty);
	    }
	    return iParamCheckStatus;
  }

  /**
   * Prints the printer's built-in test page
   */
  public int iTestPrint(){
  		// Skips the license check, as iDiagnose does, before the stream swap and the printer
  		// status.
  		if (setup.isAutoReconnect()){
  			if (setup.isStreamsChanged() == true) {
  				reinitStreams();
  			}
  		}
  		int ipRet = checkPrinterStatus();
  		if (ipRet == SUCCESS ) {
        	ipRet = printTestPage(outputStream,inputStream);
  		}
  		return ipRet;
  }

  public int iTextPrint(String stData){
  	int iParamCheckStatus = FAILURE;
  	if(setup.isLicenseValid() == false) {
  		iParamCheckStatus = DEMO_VERSION;
  		return iParamCheckStatus;
  	}
  	if (setup.isAutoReconnect()){
      if (setup.isStreamsChanged() == true) {
        reinitStreams();
      }
    }
  	if (stData == null || stData.length()==0) {
  		return PARAM_ERROR;
  	}
  	iParamCheckStatus=checkPrinterStatus();
  	if (iParamCheckStatus==SUCCESS) {
  		// getBytes uses the platform default charset, and unlike printTextInternal the text is not
  		// trimmed.
  		byte[] byBuffer = stData.getBytes();
  		iParamCheckStatus=printText(outputStream, inputStream, byBuffer);
  	}
  	return iParamCheckStatus;
  }

  public int iTextPrint(byte[] bData){
	  	int iParamCheckStatus = FAILURE;
	  	if(setup.isLicenseValid() == false) {
	  		iParamCheckStatus = DEMO_VERSION;
	  		return iParamCheckStatus;
	  	}
	  	if (setup.isAutoReconnect()){
	      if (setup.isStreamsChanged() == true) {
	        reinitStreams();
	      }
	    }
	  	// The empty check comes before the printer status, so empty input returns PARAM_ERROR
	  	// without any device verification.
	  	if (bData == null || bData.length==0) {
	  		return PARAM_ERROR;
	  	}
	  	iParamCheckStatus=checkPrinterStatus();
	  	if (iParamCheckStatus==SUCCESS) {
	  		iParamCheckStatus=printText(outputStream, inputStream, bData);
	  	}
	  	return iParamCheckStatus;
  }

  public String sGetDeviceInfo(int iSelectInfo){
  	String stDeviceInfo=null;
  	if(setup.isLicenseValid() == false) {
  		returnCode = DEMO_VERSION;
  		return stDeviceInfo;
  	}
  	if (setup.isAutoReconnect()){
      if (setup.isStreamsChanged() == true) {
        reinitStreams();
      }
    }
  	int status=checkPrinterStatus();
  	if (status!=SUCCESS) {
  		returnCode=status;
  	} else {
  		// Any exception from the query ends here with returnCode FAILURE and a null result.
  		try {
  		stDeviceInfo=getDeviceInfo(outputStream,inputStream,iSelectInfo);
		} catch (Exception e) {
			e.printStackTrace();
			returnCode=FAILURE;
		}
  	}
  	return stDeviceInfo;
  }

  /**
   * Returns nothing: a license failure, a status failure or the reply to the tab all end up in
   * returnCode.
   */
  public void vHorizontalTab(){
	 if(setup.isLicenseValid() == false) {
      	returnCode = DEMO_VERSION;
      	return;
     }
     if (setup.isAutoReconnect()){
       if (setup.isStreamsChanged() == true) {
         reinitStreams();
       }
     }
     int status=checkPrinterStatus();
     if (status!=SUCCESS) {
  		returnCode=status;
  	 } else {
  		horizontalTab(outputStream,inputStream);
  	}
  }

  /* Reads and discards pending input until junkDone is set */
  private class JunkFlushThread extends Thread {
		/**
		 * Polls available every 50 ms while holding the lock on inputStream, and reads and
		 * discards any bytes it finds. It leaves the loop once junkDone is true; SystemClock.sleep
		 * does not throw when the thread is interrupted, so the flag is the usual way out. Any
		 * exception also sets junkDone.
		 */
		@Override
		public void run() {
			try {
				if (help) {
					Log.e(LOG_TAG, "Checking the JUNK availability.......!");
				}
				while (true) {
					int available = 0;
					do {
						if (help) {
							Log.i(LOG_TAG, "Check availability : " + available);
						}
						synchronized(inputStream){
							available = inputStream.available();
						}
						if (help) {
							Log.i(LOG_TAG, "Current JUNK availabile : "	+ available);
						}
						SystemClock.sleep(50);

					} while (available == 0 && junkDone == false);

					SystemClock.sleep(25);
					if (help) {
						Log.i(LOG_TAG, "toWaitForJunkAvailability: " + junkDone);
					}
					if (junkDone == true) {
						if (help) {
							Log.i(LOG_TAG, "Just another try to kill the thread..!");
						}
						break;
					}

					// available was measured before the 25 ms pause, so a read of that size can
					// leave newer bytes behind; the next pass of the loop picks them up.
					if ((available > 0) && (junkDone == false)) {
						byte[] buffer = new byte[available];
						int iRead;
						synchronized(inputStream){
							iRead = inputStream.read(buffer);
						}
						if (help) {
							Log.i(LOG_TAG, "Something Junk is Available.......: "+ available + ", and read: " + iRead);
						}
					}
					SystemClock.sleep(50);
				}
			} catch (Exception e) {
				if (help) {
					Log.e(LOG_TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				}
				// Setting the flag here also ends flushJunkData's wait early if the thread dies
				// before its stop task fires.
				junkDone = true;
				e.printStackTrace();
			}
			super.run();
		}
	}
}

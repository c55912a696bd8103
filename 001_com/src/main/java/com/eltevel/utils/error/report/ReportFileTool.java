/*
 * Appends text lines to a per-day error report file. Class loading resolves the base path, opens
 * an append channel on the current date's file and starts a daemon thread that switches files when
 * the date changes. changeReportFile swaps the base path at run time. writeln encodes each message
 * as UTF-8 with a trailing newline and writes it to whichever channel fcout holds at that moment.
 */
package com.eltevel.utils.error.report;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReportFileTool {
	private static final String DAY_FORMAT = "yyyy-MM-dd";
	private static final byte LINE_SEPERATOR = (byte)'\n';
	private static final int BUFF_SIZE = 1024;
    private static String reportFile = null;
    /**
     * Volatile so writer threads see the channel swapped in by the rotation thread or by
     * changeReportFile.
     */
    private static volatile FileChannel fcout = null;

    static {
        initLogPath();
        try {
			initDestFileChannel();
		} catch (Exception e) {
			// If opening fails, fcout stays null and writeln drops every message until a later
			// changeReportFile succeeds.
			e.printStackTrace();
		}
        startRotateThread();
    }

    //rotate log
    private static void startRotateThread() {
        Thread daemon=new Thread(){

            public void run(){
                int oldHour=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                while(true){
                    try {
                        Thread.sleep(1000);
                        Thread.yield();
                    } catch (InterruptedException e) {
                       break;
                    }
                    int hour=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    // Within one day the hour only rises, so a drop, e.g. from 23 to 0, marks a
                    // new date and triggers a rotation.
                    if(hour<oldHour){
                    	oldHour=hour;
                    	try {
                    		// The new channel is published before the old one is closed, so
                    		// writers move to the new file first.
                    		FileChannel oldFcout=fcout;
                            ReportFileTool.initDestFileChannel();
                            oldFcout.close();
                            System.out.println("rotate errorReport :" + ReportFileTool.reportFile);
                        } catch (Exception e) {
                        	e.printStackTrace();
                        }
                    }else if(hour>oldHour){
                        oldHour=hour;
                    }


                }
            }


         };
         daemon.setName("ReportLogRotaterTimer");
         daemon.setDaemon(true);
         daemon.start();
    }

	private static void initLogPath() {
		String basePath = System.getProperty("user.home");
		// On Windows, or with no home directory, a fixed Unix-style path is used instead.
		if (basePath == null || isWindows()) {
			basePath = "/home/app_admin";
		}
        if(basePath.endsWith("/")){
           basePath = basePath.substring(0, basePath.length()-1);
        }
		// E.g. home "/home/u/" gives base "/home/u/logs/errorReport", and daily files are named
		// errorReport.<yyyy-MM-dd>.log.
		reportFile = basePath + "/logs/errorReport";
	}

	private static boolean isWindows() {
		if ((System.getProperty("os.name").toLowerCase().indexOf("window") != -1)) {
			return true;
		} else {
			return false;
		}
	}    

	private static void initDestFileChannel() throws IOException {

		// Append mode keeps earlier entries when the same day's file is reopened.
		fcout = new FileOutputStream(getCurrentReportFileName(ReportFileTool.reportFile),true).getChannel();
	}

	private static String getCurrentReportFileName(String reportFileBasePath) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat(DAY_FORMAT);
		String dateStr = sdf.format(new Date());
		return reportFileBasePath + "."+ dateStr + ".log";
	}


	public static void changeReportFile(String newReportFile) {
		// If the new file cannot be opened, the old path is restored and the old channel stays in
		// use; on success the old channel is closed and close errors are ignored.
		FileChannel oldfc=ReportFileTool.fcout;
		String oldReportFile = ReportFileTool.reportFile;
		ReportFileTool.reportFile = newReportFile;
		try {
			initDestFileChannel();
		} catch (Exception e1) {
			e1.printStackTrace();
			// the current file stays in use
			ReportFileTool.reportFile = oldReportFile;
			return;
		}
		if(oldfc!=null){
			try {
				oldfc.close();
			} catch (Exception e) {
			}
		}
		return;
	}
	

	public static void writeln(CharSequence message) {
		if(fcout == null||message==null){
			return;
		}
		ByteBuffer buf = ByteBuffer.allocate(BUFF_SIZE * 3); // UTF-8: up to 3 bytes a char
		try {
			buf.put(message.toString().getBytes("UTF-8"));
			buf.put(LINE_SEPERATOR);
		} catch (Exception e) {
			
		}
		buf.flip();
		try {
			// Write errors are swallowed so a logging failure does not propagate to the caller.
			fcout.write(buf);
		} catch (Exception e) {
		}
	}
	
	
}

/*
 * Formats error and slow-call reports as single delimited lines and passes them to a
 * ReportFileTool class that is loaded by name and called only through reflection. reportError
 * writes level "error" with timeout -1 and the exception text. reportExecuteTimeOut writes level
 * "warn" with the measured time and "NULL" in place of an exception. Both go through report and
 * writeln. The class loader and the host address are resolved once, in the static initialiser,
 * before any report is made.
 */
package com.eltevel.utils.error.report;

import com.eltevel.utils.lang.StringUtil;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class ToodouErrorTool {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String SEPERATOR = "||";
	private static final String REPORT_LEVEL = "error";
	private static final String REPORT_TIMEOUT_LEVEL = "warn";
	private static final int TIMEOUT_DEFAULT = -1;
	private static String hostName = null;
	private static final int BUFF_SIZE = 1024;
	/**
	 * Holds the loaded ReportFileTool class; it stays null if neither class loader can load it.
	 */
	private static Class<?> fileTool = null;

	static {
		initErrorReportClass();
		initHostName();
	}

	private static void initErrorReportClass() {
		ClassLoader cl = null;
		try {
			cl = Thread.currentThread().getContextClassLoader();
			if (cl != null) {
				// A context loader whose description contains "WebappClassLoader", in any letter
				// case, is replaced by its parent, so the tool class is looked up above the web
				// application's own loader.
				if (cl.toString().toLowerCase().indexOf("WebappClassLoader".toLowerCase()) != -1) {
					cl = cl.getParent();
				}
			}

			if (cl == null) {
				cl = ToodouErrorTool.class.getClassLoader();
			}

		
			System.out.println("ErrorReport: use->" + cl.toString());
			fileTool = Class.forName(
					"com.eltevel.utils.error.report.ReportFileTool", true, cl);

		} catch (Exception e) {
			if (e instanceof ClassNotFoundException) {
				System.out
						.println("ErrorReport: fail to use->" + cl.toString());
				System.out.println("ErrorReport: try->");
				// Only a ClassNotFoundException gets a second attempt with this class's own
				// loader; other failures are just printed.
				try {
					cl = ToodouErrorTool.class.getClassLoader();
					System.out.println(cl.toString());
					fileTool = Class.forName(
							"com.eltevel.utils.error.report.ReportFileTool",
							true, cl);
					System.out
							.println("ErrorReport: class loader loaded sucess!");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else {
				e.printStackTrace();
			}
		}
	}

	private static void initHostName() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			// If the lookup fails, hostName stays null and every report shows "null" in that
			// field.
			hostName = addr.getHostAddress();
		} catch (Exception e) {
		}
	}

	public static void reportError(String type, String addr, Throwable e,
			String... params) {
		report(REPORT_LEVEL, type, addr, TIMEOUT_DEFAULT, e, params);
	}

	private static void report(String level, String type, String addr,
			int timeout, Throwable e, String... params) {
		String now = StringUtil.dateToString(new Date(), DATE_FORMAT);
		StringBuilder reportBuff = new StringBuilder();
		// Fields are joined by "||" in this order: time, host, level, type, address, timeout,
		// parameters joined by commas, then the exception text or "NULL".
		reportBuff.append(now).append(SEPERATOR);
		reportBuff.append(hostName).append(SEPERATOR);
		reportBuff.append(level).append(SEPERATOR); // get level
		reportBuff.append(type).append(SEPERATOR); // get
													// resourceName
		reportBuff.append(addr).append(SEPERATOR); // get
													// addr
		reportBuff.append(timeout).append(SEPERATOR); // get
														// timeout
		reportBuff.append(StringUtils.join(params, ','))
				.append(SEPERATOR);

		if (e != null) {
			reportBuff.append(e.toString()); // get exception msg
		} else {
			reportBuff.append("NULL");
		}

		// flatten to a single line, capped so the line plus separator fits the write buffer
		StringBuilder buff = new StringBuilder();
		for (int k = 0; k < reportBuff.length(); k++) {
			char ch = reportBuff.charAt(k);
			if (ch == '\n' || ch == '\r') {
				ch = ' ';
			}
			buff.append(ch);
			// Stops after the character at index 1022 is appended, so a line holds at most 1023
			// characters.
			if (k >= (BUFF_SIZE - 2)) {
				break;
			}
		}

		try {
			writeln(buff);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

	}

	private static void writeln(CharSequence data) throws Exception {

		Class[] paramTypes = { CharSequence.class };

		Method writeln = fileTool.getMethod("writeln", paramTypes);
		Object[] params = { data };

		// Any reflective failure here, including a null fileTool, propagates to report, which
		// prints it and drops the line.
		writeln.invoke(fileTool, params);
	}

	/**
	 * Passes the new file name to the tool's changeReportFile by reflection; unlike report, this
	 * method lets exceptions reach the caller.
	 */
	public static void changeReportFile(String newReportFile) throws Exception {
		Class[] paramTypes = { String.class };

		Method writeln = fileTool.getMethod("changeReportFile", paramTypes);
		Object[] params = { newReportFile };
		writeln.invoke(fileTool, params);
	}

	public static void reportExecuteTimeOut(String type, String addr,
			int timeout, String... params) {
		report(REPORT_TIMEOUT_LEVEL, type, addr, timeout, null, params);

	}

}

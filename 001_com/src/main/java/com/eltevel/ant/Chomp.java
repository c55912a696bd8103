/*
 * Ant task that copies each file under dir matching the task's patterns into destdir, trimming
 * every line, dropping blank ones and joining tag-only lines to shrink markup. Files are read and
 * written in one encoding, GBK unless set. main separately reports whether a fixed file starts
 * with a UTF-8 byte order mark.
 */
package com.eltevel.ant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;

public class Chomp extends MatchingTask {
	private String destdir = "";

	private String encoding = "GBK";

	private File dir;

	public void setDir(File dir) {
		this.dir = dir;
	}

	public void setDestdir(String destdir) {
		// The slash lets destdir be joined directly to each relative file name; if it is never
		// set, output paths are relative to the working directory.
		this.destdir = destdir + "/";
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void execute() throws BuildException {
		if (dir == null)
			throw new BuildException("dir must be specified");
		String[] fileName = getDirectoryScanner(dir).getIncludedFiles();
		String basePath = dir.getAbsolutePath() + "/";
		File file = null;
		for (String _fileName : fileName) {
			file = new File(basePath + _fileName);
			File destFile = new File(destdir + _fileName);
			try {
				log("file : " + _fileName);

				List<String> lines = FileUtils.readLines(file, encoding);
				StringBuilder result = new StringBuilder();
				String line;
				// true while inside the <html> ... </head> part, where line breaks are kept
				boolean insertDoctype = false;
				for (String _line : lines) {
					line = StringUtils.trimToNull(_line);
					if (line == null)
						continue;
					if (insertDoctype) {
						if (line.toLowerCase().endsWith("</head>")) {
							insertDoctype = false;
						}
						result.append(line).append("\n");
					} else if (line.toLowerCase().startsWith("<html")) {
						result.append(line).append("\n");
						insertDoctype = true;
						continue;
					} else if (line.startsWith("<") && line.endsWith(">")) {
						result.append(line);
					} else {
						result.append(line).append("\n");
					}
				}
				FileUtils.writeStringToFile(destFile, result.toString(),
						encoding);
			} catch (IOException ex) {
				// A failing file is only logged, and the loop goes on with the remaining files.
				log("exception: " + ex.getMessage(), Project.MSG_ERR);
			}
		}
		// Cleared so that a reused task instance needs dir to be set again.
		dir = null;
	}

	public static void main(String[] args) {
		try {
			InputStream is = new FileInputStream(new File("D:/test.txt"));
			byte[] b=new byte[3];
			is.read(b);
			is.close();
			// UTF-8 byte order mark
			if((b[0]&0xFF)==0xEF&(b[1]&0xFF)==0xBB&(b[2]&0xFF)==0xBF){
				System.out.println("utf-8");
			}else{
				System.out.println("GBK");
			}
		} catch (Exception e) {
		}
	}
}

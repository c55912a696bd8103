/*
 * Reads a text file line by line, decoding with the given charset or GBK by default. A name ending
 * in .gz is read through a gzip decoder. ReadLine closes all streams once it reaches the end and
 * keeps returning null after that; close and finalize release the same chain of streams.
 */
package com.eltevel.utils.lang;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class FileLineReader {
	final static int FILETYPE_TXT = 1 ;
	final static int FILETYPE_GZIP = 2 ;
	int filetype = FILETYPE_TXT ;
	FileInputStream fis = null ;
	GZIPInputStream gzfis = null ;
	InputStreamReader ins_r = null ;
	BufferedReader buf_r = null ;
	
	public FileLineReader(String filename) throws IOException{
		init(filename, "GBK") ;
	}
	
	public FileLineReader(String filename, String charsetName) throws IOException{
		init(filename, charsetName) ;
	}
	
	void init(String filename, String charsetName) throws IOException{
		fis = new FileInputStream(filename) ;
		if(filename.endsWith(".gz")){
			//GZIP文件
			filetype = FILETYPE_GZIP ;
			gzfis = new GZIPInputStream(fis) ;
			ins_r = new InputStreamReader(gzfis, charsetName) ;
		}else{
			filetype = FILETYPE_TXT ;
			ins_r = new InputStreamReader(fis, charsetName) ;
		}
		buf_r = new BufferedReader(ins_r) ;
	}
	
	public String ReadLine() throws IOException{
		if(buf_r != null){
			String line = buf_r.readLine() ;
			// At end of file the streams are released here, so callers that stop at null need not
			// call close.
			if(line == null){
				this.close() ;
				return null ;
			}
			return line ;
		}
		return null ;
	}
	
	/**
	 * Closes from the reader inward and clears each field, so a second call does nothing.
	 */
	public void close() throws IOException{
		if(buf_r != null){
			buf_r.close() ;
			buf_r = null ;
		}
		if(ins_r != null){
			ins_r.close() ;
			ins_r = null ;
		}
		if(gzfis != null){
			gzfis.close() ;
			gzfis = null ;
		}
		if(fis != null){
			fis.close() ;
			fis = null ;
		}
	}
	
	public static void close(FileLineReader reader) throws IOException{
		if(reader != null){
			reader.close() ;
		}
	}

	public void finalize() throws Throwable {
		this.close() ;
	}
}

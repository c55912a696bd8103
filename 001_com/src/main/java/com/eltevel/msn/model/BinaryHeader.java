/*
 * Holds a fixed 48-byte binary header of nine numeric fields and converts it both ways: parse
 * reads the fields from a byte array at fixed offsets, and getBytes writes them back into a new
 * 48-byte array at the same offsets. Both directions use little-endian order, lowest byte first,
 * so parsing the output of getBytes restores the same field values. The static getIntValue and
 * getLongValue helpers do the decoding and work on any little-endian slice of an array.
 */
package com.eltevel.msn.model;

public class BinaryHeader {
	private int sessionId;
	private int identifier;
	private long dataOffset;
	private long totalDataSize;
	private int messageLength;
	private int flag;
	private int AKLIdentifier;
	private int AKLUniqueId;
	private long AKLDataSize;
	public int getSessionId() {
		return sessionId;
	}
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
	public int getIdentifier() {
		return identifier;
	}
	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}
	public long getDataOffset() {
		return dataOffset;
	}
	public void setDataOffset(long dataOffset) {
		this.dataOffset = dataOffset;
	}
	public long getTotalDataSize() {
		return totalDataSize;
	}
	public void setTotalDataSize(long totalDataSize) {
		this.totalDataSize = totalDataSize;
	}
	public int getMessageLength() {
		return messageLength;
	}
	public void setMessageLength(int messageLength) {
		this.messageLength = messageLength;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public int getAKLIdentifier() {
		return AKLIdentifier;
	}
	public void setAKLIdentifier(int aKLIdentifier) {
		AKLIdentifier = aKLIdentifier;
	}
	public int getAKLUniqueId() {
		return AKLUniqueId;
	}
	public void setAKLUniqueId(int aKLUniqueId) {
		AKLUniqueId = aKLUniqueId;
	}
	public long getAKLDataSize() {
		return AKLDataSize;
	}
	public void setAKLDataSize(long aKLDataSize) {
		AKLDataSize = aKLDataSize;
	}
	
	/**
	 * Bytes beyond the first 48 are ignored. A null array fails with NullPointerException at the
	 * length check, and a shorter array fails with RuntimeException before any field changes.
	 */
	public void parse(byte[] data){
		if(data.length<48) throw new RuntimeException("byte[] length isnt fit for parse,must not less than 48");
		
		// Layout: ints at 0 and 4, longs at 8 and 16, ints at 24, 28, 32 and 36, and a long at 40,
		// filling bytes 0 to 47 exactly.
		sessionId=getIntValue(data,0,4);
		identifier=getIntValue(data,4,4);
		dataOffset=getLongValue(data,8,8);
		totalDataSize=getLongValue(data,16,8);
		messageLength=getIntValue(data,24,4);
		
		flag=getIntValue(data,28,4);
		AKLIdentifier=getIntValue(data,32,4);
		AKLUniqueId=getIntValue(data,36,4);
		AKLDataSize=getLongValue(data,40,8);
	}
	/**
	 * 获取int指定位置长度的int值
	 * @param data
	 * @param pos
	 * @param len
	 * @return
	 */
	public static int getIntValue(byte[] data,int pos,int len){
		// Walks from the last byte down to pos, shifting byte i left by 8*(i-pos), so the byte at
		// pos is least significant; for example, bytes 01 02 00 00 give 0x0201 = 513. Masking with
		// 0xFF stops negative bytes from sign-extending, and because the shifted bytes never
		// overlap, the additions act as a bitwise OR. With len 4, a top byte of 0x80 or more
		// yields a negative int.
		int v=0;
		for(int i=pos+len-1;i>=pos;--i){
			int t=8*(i-pos);
			if(t>0) v+=(0x000000FF&data[i])<<t;
			else v+=(0x000000FF&data[i]);
		}
		return v;
	}
	/**
	 * 获取指定位置长度的long值
	 * @param data
	 * @param pos
	 * @param len
	 * @return
	 */
	public static long getLongValue(byte[] data,int pos,int len){
		long v=0;
		for(int i=pos+len-1;i>=pos;--i){
			int t=8*(i-pos);
			// The cast to long must come before the shift, because an int shift count is taken
			// modulo 32; without it, shifts of 32 or more would wrap the byte back into the low
			// bits.
			if(t>0) v+=((long)(0x000000FF&data[i]))<<t;
			else v+=((long)(0x000000FF&data[i]));
		}
		return v;
	}
	public byte[] getBytes(){
		byte[] data=new byte[48];
		// Each field is split into bytes with unsigned shifts, lowest byte first, at the same
		// offsets that parse reads.
		data[0]=(byte)((sessionId)&0xFF);
		data[1]=(byte)((sessionId>>>8)&0xFF);
		data[2]=(byte)((sessionId>>>16)&0xFF);
		data[3]=(byte)((sessionId>>>24)&0xFF);
		data[4]=(byte)(identifier&0xFF);
		data[5]=(byte)((identifier>>>8)&0xFF);
		data[6]=(byte)((identifier>>>16)&0xFF);
		data[7]=(byte)((identifier>>>24)&0xFF);
		data[8]=(byte)(dataOffset&0xFF);
		data[9]=(byte)((dataOffset>>>8)&0xFF);
		data[10]=(byte)((dataOffset>>>16)&0xFF);
		data[11]=(byte)((dataOffset>>>24)&0xFF);
		data[12]=(byte)((dataOffset>>>32)&0xFF);
		data[13]=(byte)((dataOffset>>>40)&0xFF);
		data[14]=(byte)((dataOffset>>>48)&0xFF);
		data[15]=(byte)((dataOffset>>>56)&0xFF);
		data[16]=(byte)(totalDataSize&0xFF);
		data[17]=(byte)((totalDataSize>>>8)&0xFF);
		data[18]=(byte)((totalDataSize>>>16)&0xFF);
		data[19]=(byte)((totalDataSize>>>24)&0xFF);
		data[20]=(byte)((totalDataSize>>>32)&0xFF);
		data[21]=(byte)((totalDataSize>>>40)&0xFF);
		data[22]=(byte)((totalDataSize>>>48)&0xFF);
		data[23]=(byte)((totalDataSize>>>56)&0xFF);
		data[24]=(byte)(messageLength&0xFF);
		data[25]=(byte)((messageLength>>>8)&0xFF);
		data[26]=(byte)((messageLength>>>16)&0xFF);
		data[27]=(byte)((messageLength>>>24)&0xFF);
		data[28]=(byte)(flag&0xFF);
		data[29]=(byte)((flag>>>8)&0xFF);
		data[30]=(byte)((flag>>>16)&0xFF);
		data[31]=(byte)((flag>>>24)&0xFF);
		data[32]=(byte)((AKLIdentifier)&0xFF);
		data[33]=(byte)((AKLIdentifier>>>8)&0xFF);
		data[34]=(byte)((AKLIdentifier>>>16)&0xFF);
		data[35]=(byte)((AKLIdentifier>>>24)&0xFF);
		data[36]=(byte)(AKLUniqueId&0xFF);
		data[37]=(byte)((AKLUniqueId>>>8)&0xFF);
		data[38]=(byte)((AKLUniqueId>>>16)&0xFF);
		data[39]=(byte)((AKLUniqueId>>>24)&0xFF);
		
		data[40]=(byte)(AKLDataSize&0xFF);
		data[41]=(byte)((AKLDataSize>>>8)&0xFF);
		data[42]=(byte)((AKLDataSize>>>16)&0xFF);
		data[43]=(byte)((AKLDataSize>>>24)&0xFF);
		data[44]=(byte)((AKLDataSize>>>32)&0xFF);
		data[45]=(byte)((AKLDataSize>>>40)&0xFF);
		data[46]=(byte)((AKLDataSize>>>48)&0xFF);
		data[47]=(byte)((AKLDataSize>>>56)&0xFF);
		return data;
	}
	public String toString(){
		StringBuilder sb=new StringBuilder();
		// Entries are separated by a newline followed by a carriage return.
		sb.append("sessionId:").append(sessionId).append("\n\r");
		sb.append("identifier:").append(identifier).append("\n\r");
		sb.append("dataOffset:").append(dataOffset).append("\n\r");
		sb.append("totalDataSize:").append(totalDataSize).append("\n\r");
		sb.append("messageLength:").append(messageLength).append("\n\r");
		sb.append("flag:").append(flag).append("\n\r");
		sb.append("AKLIdentifier:").append(AKLIdentifier).append("\n\r");
		sb.append("AKLUniqueId:").append(AKLUniqueId).append("\n\r");
		sb.append("AKLDataSize:").append(AKLDataSize).append("\n\r");
		return sb.toString();
	}
}

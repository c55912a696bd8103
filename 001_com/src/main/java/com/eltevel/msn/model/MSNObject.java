/*
 * Models the attributes of an msnobj tag as strings, reading them from text with parse and writing
 * a tag back with toString. parse matches each name="value" pair and calls the setter of the same
 * name by reflection. toString emits the attributes in a fixed order and computes SHA1C afresh
 * from the other fields rather than using the stored value.
 */
package com.eltevel.msn.model;

import com.eltevel.msn.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <msnobj Creator="" Size="" Type="" Location="" Friendly="" SHA1D="" SHA1C=""/>
 *
 */
public class MSNObject {
	/** 此对象的创建者标识符。 */
	private String creator;
	/** 此 msnobject 中的文件大小。*/
	private String size;
	/** 此 msnobject 的类型。 */
	private String type; 
	/** 此 msnobject 的位置代码。 */
	private String location;
	/** 好友姓名字符串。 */
	private String friendly;
	/** 文件数据的数字签名。 */
	private String sha1d;
	/** 整个 msnobject 在去除 SHA1C 属性后的数字签名。 */
	private String sha1c;
	
	public static MSNObject parse(String msnobject){
		if(msnobject==null) return null;
		
		MSNObject obj=new MSNObject();
		// Each match needs whitespace before the name and a non-empty quoted value. For example, `
		// Type="3"` becomes setType("3"), and SHA1D becomes setSha1d.
		Pattern p = Pattern.compile("\\s+([^\\=]+)\\=\"([^\"]+)\"");
		Matcher m = p.matcher(msnobject);
		while(m.find()){
			try {
				obj.getClass().getMethod("set"+toLowerUp1Case(m.group(1)), String.class).invoke(obj,m.group(2));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return obj;
	}
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public String getSha1d() {
		return sha1d;
	}
	public void setSha1d(String sha1d) {
		this.sha1d = sha1d;
	}
	public String getFriendly() {
		return friendly;
	}
	public void setFriendly(String friendly) {
		this.friendly = friendly;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public static String toLowerUp1Case(String s) {
		// Needs a non-empty string, which the parse pattern guarantees; an empty string throws
		// StringIndexOutOfBoundsException.
		StringBuffer sb = new StringBuffer(s);
		sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		for (int i = 1, l = sb.length(); i < l; i++) {
			sb.setCharAt(i, Character.toLowerCase(Character.valueOf(sb.charAt(i))));
		}
		return sb.toString();
	}
	public String toString(){
		StringBuilder sb=new StringBuilder();
		sb.append("<msnobj Creator=\"");
		sb.append(creator);
		sb.append("\" ");
		sb.append("Size=\"");
		sb.append(size);
		sb.append("\" ");
		sb.append("Type=\"");
		sb.append(type);
		sb.append("\" ");
		sb.append("Location=\"");
		sb.append(location);
		sb.append("\" ");
		sb.append("Friendly=\"");
		sb.append(friendly);
		sb.append("\" ");
		sb.append("SHA1D=\"");
		sb.append(sha1d);
		
		StringBuilder c=new StringBuilder();
		c.append("Creator");
		c.append(creator);
		c.append("Size");
		c.append(size);
		c.append("Type");
		c.append(type);
		c.append("Location");
		c.append(location);
		c.append("Friendly");
		c.append(friendly);
		c.append("SHA1D");
		c.append(sha1d);
		try {
			// The hash input joins each attribute name directly to its value, encoded as UTF-8,
			// and null fields appear as the text null. If hashing fails, SHA1C is left out, but
			// the tag is still closed.
			sb.append("\" SHA1C=\"" + StringUtil.sha1(c.toString().getBytes("utf-8")));
		} catch (Exception e) {}
		sb.append("\"/>");
		return sb.toString().replaceAll("\\n", "");
	}
	
	public String getSha1c() {
		return sha1c;
	}
	public void setSha1c(String sha1c) {
		this.sha1c = sha1c;
	}
}

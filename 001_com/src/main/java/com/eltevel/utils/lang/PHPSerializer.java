/*
 * Converts between PHP serialize() text and Java values. unSerializer runs a recursive descent
 * over a CharStream cursor: readObject reads one type letter and hands off to a reader for that
 * type. Each reader uses skip to step over the colon-delimited header, and arrays and objects come
 * back as HashMaps built from alternating key and value reads. serializer works the other way,
 * recursing into HashMap and ArrayList contents and writing string lengths as GBK byte counts.
 */
package com.eltevel.utils.lang;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class PHPSerializer
{

	private static final Logger        logger  = Logger.getLogger(PHPSerializer.class);
	private static final String        doubleS = "1.2000000000000000000000000000000000000000000000000000";

	/**
	 * Any parsing exception is printed and turned into null, so a null result cannot tell "N;"
	 * apart from a malformed payload.
	 */
	public static Object unSerializer(String content)
	{
		try
		{
			if (content == null)
				return null;

			return readObject(new CharStream(content));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	private static Object readObject(CharStream content)
	{
		Object result = null;
		char type = content.read();
		switch (type)
		{
		case 's':
			result = getPHPStr(content);
			break;
		case 'a':
			result = getPHPArray(content);
			break;
		case 'O':
			result = getPHPObject(content);
			break;
		case 'i':
			result = getPHPInteger(content);
			break;
		case 'd':
			result = getPHPDouble(content);
			break;
		case 'b':
			// Booleans arrive as b:1; or b:0;, so they go through the integer reader and only 1
			// becomes true; unparseable text reads as 0 and so as false.
			result = getPHPInteger(content) == 1 ? true : false;
			break;
		case 'N':
			content.read(); // ;
			result = null;
			break;
		case (char) -1:
			result = null;
			break;
		// An unrecognised character is dropped and reading goes on with the next one; this is how
		// the '{', '}' and ';' separators that the type readers leave behind are consumed.
		default:
			result = readObject(content);
		}

		return result;
	}

	public static String serializer(Object object)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			if (object == null)
			{
				sb.append("N;");
			}
			else if (object instanceof String)
			{
				sb.append("s");
				sb.append(":");
				// The length counts GBK-encoded bytes, not Java chars, so a two-character Chinese
				// string is written as s:4.
				sb.append(((String) object).getBytes("GBK").length);
				sb.append(":");
				sb.append("\"");
				sb.append(object);
				sb.append("\"");
				sb.append(";");

			}
			else if (object instanceof Integer)
			{
				sb.append("i");
				sb.append(":");
				sb.append(object);
				sb.append(";");
			}
			else if (object instanceof Boolean)
			{
				sb.append("b");
				sb.append(":");
				sb.append((Boolean) object ? 1 : 0);
				sb.append(";");
			}
			else if (object instanceof Double)
			{
				logger.warn("Double is not supported well by this tool,please take care!");
				sb.append("d");
				sb.append(":");
				sb.append(getDoubleStr((Double) object));
				sb.append(";");
			}
			else if (object instanceof HashMap)
			{
				HashMap result = (HashMap) object;
				sb.append("a");
				sb.append(":");
				sb.append(result.size());
				sb.append(":{");
				for (Object key : result.keySet())
				{
					sb.append(serializer(key));
					Object value = result.get(key);
					if (value instanceof HashMap)
					{
						sb.append(serializer(value));
					}
					else
					{
						sb.append(serializer(value));
					}
				}
				sb.append("}");
			}
			else if (object instanceof ArrayList)
			{
				ArrayList result = (ArrayList) object;
				sb.append("a");
				sb.append(":");
				sb.append(result.size());
				sb.append(":{");
				for (int i = 0; i < result.size(); i++)
				{
					sb.append(serializer(i));
					sb.append(serializer(result.get(i)));
				}
				sb.append("}");

			}
			else
			{
				sb.append("s");
				sb.append(":");
				sb.append(object.toString().getBytes("GBK").length);
				sb.append(":");
				sb.append("\"");
				sb.append(object.toString());
				sb.append("\"");
				sb.append(";");
			}

		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("serialize failed: " + object, e);
		}

		return sb.toString();
	}

	/**
	 * Pads with zeros until there are as many digits after the decimal point as doubleS has after
	 * its "1.". For "1.5", indexOf(".") is 1, so the target length is doubleS.length().
	 */
	private static String getDoubleStr(Double value)
	{
		StringBuilder sb = new StringBuilder();
		String valueStr = String.valueOf(value);
		sb.append(valueStr);
		int length = valueStr.indexOf(".") + doubleS.length() - 1;
		while (sb.length() < length)
			sb.append('0');
		return sb.toString();
	}

	/**
	 * The first skip passes the colon after the type letter and the second passes the count, so
	 * the count is the text between them. The method then reads 2*count values as alternating keys
	 * and values. Key order is lost, and a repeated key keeps its last value.
	 */
	private static Object getPHPArray(CharStream content)
	{
		skip(content);
		int start = content.getIndex();
		skip(content);
		int length = Integer.parseInt(content.subString(start, content.getIndex() - 1));
		Object[] result = new Object[length * 2];
		for (int i = 0; i < length * 2; i++)
		{
			result[i] = readObject(content);
		}
		HashMap resultMap = new HashMap();
		for (int i = 0; i < result.length; i += 2)
		{
			resultMap.put(result[i], result[i + 1]);
		}
		return resultMap;

	}

	/**
	 * Works like the array reader, but first reads the class-name length and consumes that many
	 * units plus the two quotes. The class name is discarded, so an object decodes to a plain
	 * HashMap of its properties.
	 */
	private static Object getPHPObject(CharStream content)
	{
		skip(content);
		int start = content.getIndex();
		skip(content);
		int classNameLen = Integer.parseInt(content.subString(start, content.getIndex() - 1));
		content.read(classNameLen + 2); // 类名及两边的引号
		skip(content);
		start = content.getIndex();
		skip(content);
		int length = Integer.parseInt(content.subString(start, content.getIndex() - 1));
		Object[] result = new Object[length * 2];
		for (int i = 0; i < length * 2; i++)
		{
			result[i] = readObject(content);
		}
		HashMap resultMap = new HashMap();
		for (int i = 0; i < result.length; i += 2)
		{
			resultMap.put(result[i], result[i + 1]);
		}
		return resultMap;
	}

	private static String getPHPStr(CharStream content)
	{
		skip(content);
		int start = content.getIndex();
		skip(content);
		int length = Integer.parseInt(content.subString(start, content.getIndex() - 1));
		// For s:5:"hello"; this requests 7 units (the text plus its quotes) and strips the quotes.
		// The trailing ';' is left for the next readObject to skip.
		String result = content.readByBytes(length + 2);// +2 len 的\" \"
		return result.substring(1, result.length() - 1); // 去掉：后面的"
	}

	/**
	 * Reads up to ';' or the end of input; text that fails to parse prints a stack trace and
	 * yields 0.
	 */
	private static Integer getPHPInteger(CharStream content)
	{
		skip(content);
		int start = content.getIndex();
		int length = 0;
		char readstr = 0;
		while (true)
		{
			readstr = content.read();
			if (readstr == ';')
			{
				length = content.getIndex() - 1;
				break;
			}
			if (readstr == (char) -1)
			{
				length = content.getIndex();
				break;
			}
		}
		int result = 0;
		try
		{
			result = Integer.parseInt(content.subString(start, length));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;

	}

	private static Double getPHPDouble(CharStream content)
	{
		skip(content);
		int start = content.getIndex();
		int length = 0;
		char readstr = 0;
		while (true)
		{
			readstr = content.read();
			if (readstr == ';')
			{
				length = content.getIndex() - 1;
				break;
			}
			if (readstr == (char) -1)
			{
				length = content.getIndex();
				break;
			}
		}
		double result = 0.0;
		try
		{
			result = Double.parseDouble(content.subString(start, length));
		}
		catch (Exception e)
		{
			return result;
		}
		return result;

	}

	/**
	 * Consumes characters up to and including the next ':' or up to the end of input.
	 */
	private static void skip(CharStream content)
	{
		char readstr = 0;
		while (true)
		{
			readstr = content.read();
			if (readstr == ':')
				break;
			else if (readstr == (char) -1)
				break;
		}
	}
}

/*
 * Converts Java objects to json-simple JSONObject trees tagged with their class name, converts
 * them back, and compares objects by value. beanToJSONObject writes a class entry plus one of two
 * things: a value entry for simple types, String, Set and List, or one entry per map key or bean
 * property. JSONObjectToBean reads the class entry, instantiates that class and refills it
 * recursively. isBeanEquals uses the JSON form for collections and maps, so both directions and
 * the comparison depend on the same layout.
 */
package com.eltevel.utils.cache;

import java.beans.PropertyDescriptor;
import java.security.ProviderException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JSONBeanUtil {
	private static Logger logger = Logger.getLogger(JSONBeanUtil.class); 
	/**
	 * Class names treated as leaf values: the wrapper types, Date, and the primitive names that
	 * property descriptors report for int, float, double, long and boolean properties.
	 */
	static TreeSet<String> simpleTypes=new TreeSet<String>();
	
	static{
		simpleTypes.add(Integer.class.getName());
		simpleTypes.add(Float.class.getName());
		simpleTypes.add(Double.class.getName());
		simpleTypes.add(Long.class.getName());
		simpleTypes.add(Boolean.class.getName());
		simpleTypes.add(Date.class.getName());		

		simpleTypes.add("int");
		simpleTypes.add("float");
		simpleTypes.add("double");
		simpleTypes.add("long");
		simpleTypes.add("boolean");
	}
	public static Object JSONObjectToBean(JSONObject jObject) throws Exception{
		if(jObject==null) return null;
		String className=(String)jObject.get("class");
		// json-simple parses whole numbers as Long and decimals as Double, so Integer and Float
		// are narrowed here; {"class":"java.lang.Integer","value":7} gives Integer 7 from Long 7.
		// A primitive name such as int reaches the ProviderException branch.
		if (simpleTypes.contains(className)) {
			Object obj= jObject.get("value");
			if (Date.class.getName().equals(className)) return new Date((Long)obj);
			else if (Integer.class.getName().equals(className)) return new Integer((int)(long)(Long)obj);
			else if (Double.class.getName().equals(className)) return (Double)obj;
			else if (Float.class.getName().equals(className)) return (float)(double)(Double)obj;
			else if (Long.class.getName().equals(className)) return (Long)obj;
			else if (Boolean.class.getName().equals(className)) return (Boolean)obj;
			else throw new ProviderException( "Simple Date type error ("+className+" is not support)");
		}
		// Every other class is built with its no-argument constructor; for String, the empty
		// instance only serves the type test, and the stored value is returned.
		Class cls=Class.forName(className);
		Object bean=cls.newInstance();
		if (bean instanceof String){
			return jObject.get("value");
		}else if (bean instanceof Map){
			Map mapBean=(Map)bean;
			Iterator itePropName=jObject.keySet().iterator();
			while(itePropName.hasNext()){
				String propName=(String)itePropName.next();
				// Each key except the class tag becomes a map key; nested JSONObjects are rebuilt,
				// and other JSON values are stored as read.
				if (propName.equals("class")) continue;
				Object value=jObject.get(propName);
				if (value instanceof JSONObject){					
					value=JSONObjectToBean((JSONObject)value);
				}					
				mapBean.put(propName, value);
			}
		}
		else if (bean instanceof Set){
			Set setValue=(Set)bean;			
			JSONArray jvalue=(JSONArray)jObject.get("value");
			Iterator ite=jvalue.iterator();
			while(ite.hasNext()){
				Object value=ite.next();
				logger.info(""+value+" "+value.getClass());
				// Elements were written as raw strings or tagged objects, so anything that is not
				// a String is cast to JSONObject and rebuilt.
				if (!(value instanceof String)){
					value=JSONObjectToBean((JSONObject)value);
				}
				setValue.add(value);				
			}
		}else if (bean instanceof List){
			List listValues=(List)bean;			
			JSONArray jvalue=(JSONArray)jObject.get("value");
			Iterator ite=jvalue.iterator();
			while(ite.hasNext()){
				Object value=ite.next();
				if (!(value instanceof String)){
					value=JSONObjectToBean((JSONObject)value);
				}
				listValues.add(value);				
			}
		}else {
			// Properties are taken from the bean's descriptors, not from the JSON keys, so extra
			// JSON keys are ignored.
			PropertyDescriptor[] props = PropertyUtils.getPropertyDescriptors(bean);
			for(int i=0;i<props.length;i++){
				String propName=props[i].getName();
				Class valueCls=props[i].getPropertyType();
				
				// Skips the class property that every object exposes through getClass.
				if ("java.lang.Class".equals(valueCls.getName())){					
					continue;
				}
				if (simpleTypes.contains(valueCls.getName())){					
					Object value= jObject.get(propName);
					if (value==null){
						PropertyUtils.setSimpleProperty(bean, propName, null);
					}else{
						if (!(value instanceof String)){
							value=JSONObjectToBean((JSONObject)value);
						}
						
						PropertyUtils.setProperty(bean, propName, value);
					}					
				}else 
				if (valueCls.getName().equals(String.class.getName())){					
					PropertyUtils.setProperty(bean, propName, jObject.get(propName));
				}
				else{
					JSONObject jValue=(JSONObject)jObject.get(propName);
					if (jValue==null){
						PropertyUtils.setProperty(bean, propName, null);
						continue;
					}
					String valClassName=(String)jValue.get("class");
					// The stored class must be the declared property type or a subtype of it;
					// otherwise ProviderException is thrown.
					if (valueCls.isAssignableFrom(Class.forName(valClassName))){
						Object value=JSONObjectToBean(jValue);
						PropertyUtils.setProperty(bean, propName, value);
					}else{
						throw new ProviderException( "Data type error ("+valueCls.getName()+" is not support)");
					}
				}
			}
		}		
		return bean;
	}
	/**
	 * Strings go in as they are and every other element as a tagged object, which is what the Set
	 * and List branches of JSONObjectToBean expect.
	 */
	private static JSONArray iteratorToJSONArray(Iterator ite) throws Exception{
		JSONArray jarray=new JSONArray();
		while (ite.hasNext()){
			Object obj= ite.next();
			if (obj instanceof String) jarray.add(obj);
			else jarray.add(beanToJSONObject(obj));
		}
		return jarray;
	}
	/**
	 * A Date becomes its millisecond Long, other simple values and Strings pass through, and
	 * anything else is wrapped recursively.
	 */
	private static Object valueConvert(Object value) throws Exception {
		if (value==null) return null;
		if (simpleTypes.contains(value.getClass().getName())){
			if (Date.class.getName().equals(value.getClass().getName())) {				
				long lDate=((Date)value).getTime();
				return new Long(lDate); 
			}else return value;
		}else if(value.getClass().getName().equals(String.class.getName())){
			return value;
		}else return beanToJSONObject(value);
	}
	public static JSONObject  beanToJSONObject(Object bean) throws Exception {
		if (bean==null) return null;	
		if (simpleTypes.contains(bean.getClass().getName())) {
			JSONObject jObject  = new JSONObject();
			// For example, a Date at 1000 ms becomes {"class":"java.util.Date","value":1000}.
			jObject.put("class", bean.getClass().getName()); 
			jObject.put("value", valueConvert(bean));
			return jObject;
		}else if(bean.getClass().getName().equals(String.class.getName())){
			JSONObject jObject  = new JSONObject();
			jObject.put("class", bean.getClass().getName()); 
			jObject.put("value", bean);
			return jObject;
		}else{		
			JSONObject jObject  = new JSONObject();
			jObject.put("class", bean.getClass().getName());
			if (bean  instanceof Set ){
				JSONArray jarray=iteratorToJSONArray(((Set)bean).iterator());				
				jObject.put("value", jarray);				
			}else if (bean  instanceof List ){
				JSONArray jarray=iteratorToJSONArray(((List)bean).iterator());				
				jObject.put("value", jarray);				
			}else if (bean  instanceof Map ){
				// Map keys are cast to String. Each value is first written through valueConvert,
				// then replaced by the raw String or a tagged object, which is the form
				// JSONObjectToBean reads back.
				Map mapBean=(Map)bean;
				Iterator itePropName=mapBean.keySet().iterator();
				while(itePropName.hasNext()){
					String propName=(String)itePropName.next();
					Object value=mapBean.get(propName);
					jObject.put(propName, valueConvert(value));
					if (value instanceof String){
						jObject.put(propName, value);
					}					
					else {
						jObject.put(propName, beanToJSONObject(value));						
					}
				}
			}else{
				// Each property is written under its name: null values as null, Strings raw, and
				// everything else tagged. An int property of 3, for example, becomes
				// {"class":"java.lang.Integer","value":3}.
				PropertyDescriptor[] props = PropertyUtils.getPropertyDescriptors(bean);
							
				for(int i=0;i<props.length;i++){
					Object value= PropertyUtils.getProperty(bean, props[i].getName());
					Class valueCls=props[i].getPropertyType();
					if ("java.lang.Class".equals(valueCls.getName())){					
						continue;
					}
					if (value instanceof String){
						jObject.put(props[i].getName(), value);
					}					
					else {
						jObject.put(props[i].getName(), beanToJSONObject(value));						
					}
				}				
			}
			return jObject;
		}
	}

	/**
	 * Two nulls are equal, and a null never equals a non-null. Classes must match by exact name,
	 * so a subclass instance never equals an instance of its parent type.
	 */
	public static boolean isBeanEquals(Object obj1,Object obj2) throws Exception{
		if (obj1==null){
			if (obj2==null) return true;
			else return false;
		}else if (obj2==null) return false;
		if (!obj1.getClass().getName().equals(obj2.getClass().getName())) return false;		
		if (simpleTypes.contains(obj1.getClass().getName()) || obj1 instanceof String) return obj1.equals(obj2);
		// lists, sets and maps by their contents, in the JSON form they are cached in
		if (obj1 instanceof Collection || obj1 instanceof Map) return beanToJSONObject(obj1).equals(beanToJSONObject(obj2));
		// Plain beans are compared property by property, simple and String properties with equals
		// and others recursively, returning false at the first difference.
		PropertyDescriptor[] props = PropertyUtils.getPropertyDescriptors(obj1);		
		for(int i=0;i<props.length;i++){
			Object value1= PropertyUtils.getProperty(obj1, props[i].getName());
			Object value2= PropertyUtils.getProperty(obj2, props[i].getName());
			Class valueCls=props[i].getPropertyType();
			if ("java.lang.Class".equals(valueCls.getName())){					
				continue;
			}
			if (simpleTypes.contains(valueCls.getName()) || valueCls == String.class){
				if (value1==null){
					if (value2!=null) return false;
				}else if (!value1.equals(value2)) return false;
			}else{
				if (!isBeanEquals(value1, value2)) return false;
			}
		}
		return true;
	}
}

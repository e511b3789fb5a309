/*
 * Reads a UTF-8 file of key==value lines into a map and looks values up with a fallback. loadFile
 * returns null when the file is missing. Otherwise it returns a map of the pairs read before an
 * exception or before the first line that doesn't split into exactly two parts.
 */
package com.soldevex.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class HashMapUtils {
	
	public static HashMap<String,String> loadFile(String filepath){
		HashMap<String,String> data = null;
		File f = new File(filepath);
		if(f.exists()){
			data = new HashMap<String,String>();
			BufferedReader br = null;
			InputStreamReader isr = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				isr = new InputStreamReader(fis,"UTF-8");
				br = new BufferedReader(isr);
				String line = null;
				// reading stops at the first line that is not a "key==value" pair
				while((line=br.readLine())!=null){
					// Both sides are trimmed, so " port == 8080 " maps port to 8080. A blank line,
					// "a==" or "a==b==c" does not give two parts, and reading stops there.
					String[] temps = line.trim().split("==");
					if(temps!=null&&temps.length==2){
						data.put(temps[0].trim(), temps[1].trim());
					}else{
						break;
					}
				}
				br.close();
				br = null;
			}catch(OutOfMemoryError ex){
        	}catch(IllegalStateException ex){
        	}catch (java.lang.RuntimeException runtime){
        	}catch (Exception e) {
			}
			// Each stream is closed in its own try, so a failed close doesn't skip the others.
			// After a normal read br is already null.
			try {
				if(br!=null){
					br.close();
					br = null;
				}
			}catch(OutOfMemoryError ex){
        	}catch(IllegalStateException ex){
        	}catch (java.lang.RuntimeException runtime){
        	}catch (Exception e) {
			}
			try {
				if(isr!=null){
					isr.close();
					isr = null;
				}
			}catch(OutOfMemoryError ex){
        	}catch(IllegalStateException ex){
        	}catch (java.lang.RuntimeException runtime){
        	}catch (Exception e) {
			}
			try {
				if(fis!=null){
					fis.close();
					fis = null;
				}
			}catch(OutOfMemoryError ex){
        	}catch(IllegalStateException ex){
        	}catch (java.lang.RuntimeException runtime){
        	}catch (Exception e) {
			}
		}
		return data;
	}
	
	/**
	 * Returns the mapped value, else dval, else an empty string, so the result is never null. A
	 * null map throws inside the try, which is caught and treated as a missing key.
	 */
	public static String getValue(HashMap<String,String> data,String key,String dval){
		String value = null;
		try{
			value = data.get(key);
		}catch(Exception ex){}
		if(value==null&&dval!=null){
			value = dval;
		}
		if(value==null){
			value = "";
		}
		return value;
	}
	
}

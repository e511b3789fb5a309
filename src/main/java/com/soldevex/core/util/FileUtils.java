/*
 * Static helpers for the file system: copying a file, writing text or bytes with parent
 * directories created as needed, reading a whole file as UTF-8 text, creating directories, picking
 * a storage root for a directory, and recursive deletion. Most methods catch their exceptions and
 * report failure through a false or null return instead of throwing.
 */
package com.soldevex.core.util;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {
	
	/**
	 * Returns true only after the whole source is copied. A missing source, a source that is a
	 * directory, an existing target without overlay, a parent that can't be created, or an I/O
	 * error gives false.
	 */
	public static boolean copyFile(String oldPath, String newPath, boolean overlay) {
        boolean re = false;
        File oldfile = new File(oldPath);
        if (oldfile.exists() && oldfile.isFile()) {
            File newFile = new File(newPath);
            if (newFile.exists()) {
                if (overlay) {
                    // The result of delete is ignored; opening the FileOutputStream below
                    // truncates the target anyway.
                    newFile.delete();
                } else {
                    return re; // an existing file is overwritten only with overlay
                }
            } else if (!newFile.getParentFile().exists()) {
                if (!newFile.getParentFile().mkdirs()) {
                    return re;
                }
            }
            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(oldfile);
                os = new FileOutputStream(newFile);
                byte[] buffer = new byte[1024];
                int byteread = 0;
                while ((byteread = is.read(buffer)) != -1) {
                    os.write(buffer, 0, byteread); // 文件写入
                }
                re = true;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                try {
	                if (os != null) {
	                    os.close();
	                }
	                if (is != null) {
	                    is.close();
	                }
                } catch (IOException e) {
                	e.printStackTrace();
				}
            }
        }
        return re;
    }
	
	/**
	 * Overwrites the file instead of appending.
	 */
	public static boolean save(String url,String... content){
    	return FileUtils.save(url, false, content);
    }
	
	/**
	 * Returns the given path once all bytes are written and null on any failure, including a null
	 * array. A bare file name has no parent; the exception this raises is caught and ignored, and
	 * the write still goes ahead.
	 */
	public static String save(String url,byte[] bs){
		String fileName = null;
    	try{
    		File file = new File(url);
    		
    		try{
    			File parentFile = file.getParentFile();
    			if(!parentFile.exists()){
    				parentFile.mkdirs();
    			}
    		}catch(Exception ex){}
    		
			FileOutputStream fos = new FileOutputStream(file);
			try{
				fos.write(bs);
			}finally{
				fos.close();
			}
			fileName = url;
    	}catch(IllegalStateException ex){
    		fileName = null;
    	}catch (java.lang.RuntimeException runtime){
        	fileName = null;
    	}catch(OutOfMemoryError ex){
    		fileName = null;
    	}catch (Exception e) {
    		fileName = null;
    	}
    	return fileName;
    }
	
	/**
	 * Writes each non-null string in turn in the default charset. With append true the bytes
	 * follow the existing content; otherwise the file is truncated first.
	 */
	public static boolean save(String url,boolean append,String... content){
		boolean success = false;
    	try{
    		File file = new File(url);
    		
    		try{
    			File parentFile = file.getParentFile();
    			if(!parentFile.exists()){
    				parentFile.mkdirs();
    			}
    		}catch(Exception ex){}
    		
    		FileOutputStream fos = new FileOutputStream(file,append);
    		try{
    			for(String msg : content){
    				if(msg!=null){
    					fos.write(msg.getBytes());
    				}
    			}
    		}finally{
    			fos.close();
    		}
			success = true;
    	}catch(IllegalStateException ex){
    		success = false;
    	}catch (java.lang.RuntimeException runtime){
        	success = false;
    	}catch(OutOfMemoryError ex){
    		success = false;
    	}catch (Exception e) {
    		success = false;
    	}
    	return success;
    }
	
	/**
	 * Returns null when the file is missing or a read fails, and an empty string for an empty
	 * file. Text is decoded as UTF-8 in 1024-char chunks.
	 */
	public static String load(String url){
		String cache = null;
		File file = new File(url);
		if(file.exists()){
			cache = "";
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
				char[] temp = new char[1024];
				int n;
				while((n=br.read(temp))!=-1){
					cache += new String(temp,0,n);
				}
				// Nulling br after the close lets the finally block skip a second close.
				br.close();
				br = null;
			} catch(IllegalStateException ex){
				cache = null;
	    	}catch (java.lang.RuntimeException runtime){
	    		cache = null;
	        }catch(OutOfMemoryError ex){
	        	cache = null;
	        }catch (Exception e) {
	        	cache = null;
			}finally{
				try {
					if(br!=null){
						br.close();
						br = null;
					}
				} catch(IllegalStateException ex){
		    	}catch (java.lang.RuntimeException runtime){
		        }catch(OutOfMemoryError ex){
		        }catch (Exception e) {
				}
			}
		}
		return cache;
    }
	
	/**
	 * Creates the path one segment at a time under rootpath; for example, root "/sdcard" with
	 * "a/b" tries "/sdcard/a" and then "/sdcard/a/b". It returns the joined path only if that path
	 * exists afterwards, and null otherwise.
	 */
	private static String mkdir(String rootpath,String path){
    	String fp = null;
    	try{
        	
        	String fpath = rootpath;
        	String[] paths = path.split("/");
        	for(String p : paths){
        		if(p!=null&&p.length()>0){
        			fpath += "/"+p;
        			// Collapsing "//" keeps the path valid when rootpath is "/".
        			fpath = fpath.replace("//", "/");
                    try{(new File(fpath)).mkdir();}catch(Exception ex){}
        		}
            }
            
            fp = rootpath+"/"+path;
            fp = fp.replace("//", "/");
        	if(!new File(fp).exists()){
        		fp = null;
        	}
        }catch(IllegalStateException ex){
    	}catch (java.lang.RuntimeException runtime){
    	}catch(OutOfMemoryError ex){
    	}catch (Exception e) {
		}
    	return fp;
    }
    
    /**
     * Creates every directory before the last slash; for example, "/x/y/f.txt" creates "/x/y". A
     * url with no slash is itself created as a directory.
     */
    public static void mkdir(String url){
    	try{
    		File p = new File(url);
    		if(url.contains("/")){
        		int lof = url.lastIndexOf("/");
        		String s = url.substring(0, lof);
        		p = new File(s);
        	}
    		try{
    			if(!p.exists()){
        			p.mkdirs();
        		}
    		}catch (Exception e) {
			}
    	}catch(IllegalStateException ex){
    	}catch (java.lang.RuntimeException runtime){
    	}catch(OutOfMemoryError ex){
    	}catch (Exception e) {
		}
    }
    
    /**
     * Tries candidate roots in order and returns the first path that mkdir reports as existing, or
     * null if none works. The order is external storage (absolute path, then plain path), data,
     * system root, two fixed mount paths, each file-system root, the download cache, and finally
     * "/".
     */
    public static String createStorageDirectory(String d){
    	
    	String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    	
    	String dir = null;
    	
    	dir = FileUtils.mkdir(rootDir,d);
    	
    	if(dir==null){
    		rootDir =  Environment.getExternalStorageDirectory().getPath();
    		dir = FileUtils.mkdir(rootDir,d);
    		if(dir==null){
    			rootDir = Environment.getDataDirectory().getAbsolutePath();
        		dir = FileUtils.mkdir(rootDir,d);
        		if(dir==null){
        			rootDir = Environment.getRootDirectory().getAbsolutePath();
        			dir = FileUtils.mkdir(rootDir,d);
        			if(dir==null){
        				rootDir = "/mnt/shell/emulated";
        				dir = FileUtils.mkdir(rootDir,d);
            			if(dir==null){
            				rootDir = "/storage/external_storage";
            				dir = FileUtils.mkdir(rootDir,d);
                			if(dir==null){
		        				File[] fss = File.listRoots();
		        				for(File f : fss){
		        					rootDir = f.getAbsolutePath();
		        					dir = FileUtils.mkdir(rootDir,d);
		        					if(dir!=null)
		        						break;
		        				}
		        				if(dir==null){
		        					rootDir = Environment.getDownloadCacheDirectory().getAbsolutePath();
		        					dir = mkdir(rootDir,d);
		        					if(dir==null){
		        						rootDir = "/";
		        						dir = mkdir(rootDir,d);
		        					}
		        				}
                			}
            			}
        			}
        		}
    		}
    	}
    	
    	return dir;
    }
    
    /**
     * Index 0 leaves the name unchanged; "logs" with 2 gives "logs2".
     */
    private static String appendIndex(String d,int index){
		if(index>0){
			d = d+index;
		}
		return d;
	}
    
    /**
     * Starts at the index saved after the last success and raises it until a name works or the
     * index reaches 10. It makes at least one attempt even when the saved index is already 10 or
     * more. The working index is committed, so later calls reuse the same name.
     */
    public static String createStorageDirectory(String d,SharedPreferences sp){
		int index = sp.getInt("createStorageDirectoryIndex", 0);
		String dir = null;
		do{
			String nd = FileUtils.appendIndex(d,index);
			dir = FileUtils.createStorageDirectory(nd);
			if(dir!=null){
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("createStorageDirectoryIndex", index);
				editor.commit();
				break;
			}else{
				index++;
			}
		}while(index<10);
		
		return dir;
	}
    
    public static boolean delete(File f){
    	boolean result = false;
    	try{
			if(f.exists()){
				if(f.isDirectory()){
					File[] fs = f.listFiles();
					// Recurses into each child, from the last entry to the first.
					for(int i=fs.length-1;i>=0;i--){
						result |= FileUtils.delete(fs[i]);
					}
					if(!result){
						try{f.delete();}catch(Exception ex){}
					} 
				}else{
					result = f.delete()?false:true;
				}
			}
    	}catch(IllegalStateException ex){
    	}catch (java.lang.RuntimeException runtime){
    	}catch(OutOfMemoryError ex){
    	}catch (Exception e) {
		}
    	return result;
    }
}

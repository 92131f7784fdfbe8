package com.tornerix.touchcleaner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileUtils {
	/**
	 * Writes the list with Java serialization through gzip, so every element must be Serializable.
	 * Returns false when the save fails, which may leave a partial file behind.
	 */
	public boolean saveArray(String filename, List storeList) {

        ObjectOutputStream oos = null;
        try {
            FileOutputStream fos = new FileOutputStream(filename);
            GZIPOutputStream gos = new GZIPOutputStream(fos);
            oos = new ObjectOutputStream(gos);
            oos.writeObject(storeList);
            oos.flush();
            oos.close();
            return true;
        } catch (IOException e) {
            e.getStackTrace();
            return false;
        } finally {
            try { if (oos != null) oos.close(); } catch (IOException e) { }
        }
    }

    /**
     * Returns null on any failure, such as a missing file, corrupt data or an unknown class.
     */
    public List loadArray(String arrayName) {

        List tempList = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(arrayName);
            GZIPInputStream gis = new GZIPInputStream(fis);
            ObjectInputStream ois = new ObjectInputStream(gis);

            tempList = (List) ois.readObject();
            ois.close();


        } catch (Exception e) {
           e.getStackTrace();
        } finally {
            try { if (fis != null) fis.close(); } catch (IOException e) { }
        }

        return tempList;
    }
    
    /**
     * List directory contents for a directory up to a maximum level of recursion. 
     * Depending on the filesystem, symbolic links may result in cycles so exercise caution.
     * 
     * @param file The base directory to be listed
     * @param filters The filename filters.
     * @param recurseMaxLevel The maximum recursion level. Use 0 not to recurse, and -1 to recurse indefinitely.
     * @return An array of all files in this directory and its subdirectories up to the maximum recursion level.
     */
    public File[] listFilesAsArray(File file, FilenameFilter[] filters, int recurseMaxLevel) {        
        Collection<File> files = listFiles(file, filters, recurseMaxLevel);  
        return files.toArray(new File[files.size()]);
    }   
    
    /**
     * List directory contents for a directory up to a maximum level of recursion. 
     * Depending on the filesystem, symbolic links may result in cycles so exercise caution.
     * 
     * @param file The base directory to be listed
     * @param filters an array of filename filters
     * @param recurseMaxLevel The maximum recursion level. Use 0 not to recurse, and -1 to recurse indefinitely.
     * @return A collection of all files in this directory and its subdirectories up to the maximum recursion level.
     */
    public Collection<File> listFiles(File file, FilenameFilter[] filters, int recurseMaxLevel) {
        // An entry that matches several filters is added once per match. An empty filters array
        // adds nothing but still recurses. Each filter gets the parent directory and the entry
        // name.
        Vector<File> files = new Vector<File>();
        
        File[] entries = file.listFiles();
	    if (entries != null) {
	        for (File entry : entries) { 
	            if (filters == null) {
	                files.add(entry);
	            } else {
	                for (FilenameFilter filter : filters) {        
	                    if (filter.accept(file, entry.getName())) {
	                        files.add(entry);
	                    }
	                }
	            }
	            // Negative levels recurse without checking isDirectory; a plain file lists as null
	            // and adds nothing. Level 1 includes one level of subdirectory contents.
	            if (recurseMaxLevel <= -1 || (recurseMaxLevel > 0
	              && entry.isDirectory())) {
	                files.addAll(listFiles(entry, filters, recurseMaxLevel - 1));
	            }
	        }
        }
        

        return files;
    }

}

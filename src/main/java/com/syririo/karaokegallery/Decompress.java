/*
 * Restores and unpacks a zip archive that is stored XOR-masked with a keyword. unzip writes the
 * unmasked bytes to a sibling file with a .out suffix and opens it with zip4j. It applies the
 * password only if the archive is encrypted and extracts everything under the target directory. It
 * then deletes the .out file whether extraction succeeded or not.
 */
package com.syririo.karaokegallery;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class Decompress {
	private String _zipFile;
	private String _location;
	private String _password;
	private String _keyword;

	public Decompress(String zipFile, String location, String password, String keyword) {
		_zipFile = zipFile;
		// The trailing slash lets _dirChecker append a subpath. Called with "", it creates the
		// target directory and its parents.
		_location = location + "/";
		_password = password;
		_keyword = keyword;
		_dirChecker("");
	}

	public void unzip() {
		int BUFFER_SIZE = 16;
		int n;
		byte[] byteArray = _keyword.getBytes();
		try {
	        BufferedInputStream in = new BufferedInputStream(new FileInputStream(_zipFile));
	        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(_zipFile+".out"));
	        byte[] buffer = new byte[BUFFER_SIZE], buffer_out = new byte[BUFFER_SIZE];
	        n = in.read(buffer, 0, BUFFER_SIZE);
	        // XOR each block with the keyword to restore the zip archive
	        while(n >=0) {
	        	for (int i = 0; i < n; i++) {
	        		// The key restarts with every 16-byte block, so file offset 20 is masked with
	        		// keyword byte 4. A full block needs the keyword to supply at least 16 bytes.
	        		buffer_out[i] = (byte)(buffer[i] ^ byteArray[i]);
	        	}
	        	out.write(buffer_out, 0, n);
	        	n = in.read(buffer, 0, BUFFER_SIZE);
	        }
	        in.close();
	        out.close();
            ZipFile zipFile = new ZipFile(_zipFile+".out");
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(_password);
            }
            zipFile.extractAll(_location);
        } catch (ZipException e) {
            e.printStackTrace();
  		} catch (FileNotFoundException e) {
  			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		File f = new File(_zipFile+".out"); 
		f.delete();
	}

	private void _dirChecker(String dir) {
		File f = new File(_location + dir);

		if (!f.exists()) {
			f.mkdirs();
		}
	}
}

/*
 * Stores a book part's images on disk and turns the encrypted ones into readable files. saveImages
 * writes each JSON entry into <media>/<part>/Images/. Plain images are base64-decoded, and
 * encrypted ones are stored raw with an ".encrypted" suffix. decryptImagesForBook reads those
 * files back through readFile, decrypts and decodes them, and writes the results into one shared
 * <media>/Temp/Images/ directory, which deleteTempDirectoryForEncryptedImages empties. Both
 * directory getters create their directory when it is missing.
 */
package com.brarenor.cbdreader.Helper;

import android.content.Context;
import android.util.Log;

import com.brarenor.cbdreader.CBDReader;

import net.iharder.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EbookImages {

	/**
	 * Every entry must carry "encrypted", "contents" and "identifier". A missing key throws
	 * JSONException and abandons the remaining entries, while files already written stay. An
	 * existing file of the same name is overwritten.
	 */
	public static void saveImages(String partId, JSONArray images, Context context) throws JSONException, IOException{

		String filePath = getImagesDirectoryForBook(partId);
		
		for (int i = 0; i < images.length(); i++){
			JSONObject imageJSON = images.getJSONObject(i);

			String encrypted = imageJSON.getString("encrypted");
			String contents = imageJSON.getString("contents");
			String identifier = imageJSON.getString("identifier");
			String extension = "";

			byte[] data = null;

			if (encrypted.equals("no")){
				// Only the exact value "no" counts as plain. The text after the first comma is
				// decoded, so "x,QUJD" yields the bytes of "ABC". Without a comma, indexOf gives
				// -1 and the whole string is decoded.
				int indexOfBase64Separator = contents.indexOf(",");				
				data = Base64.decode(contents.substring(indexOfBase64Separator+1));
			} else {
				// Encrypted contents are written undecoded, as default-charset bytes, for
				// decryptImagesForBook to read back as text.
				data = contents.getBytes();
				extension+=".encrypted";
			}

			if (data != null){

				File imageFile = new File(filePath+identifier+extension);
				// Canonical paths resolve "..", so an identifier such as "../x" that would land
				// outside the Images directory is skipped.
				if (!isInsideDirectory(new File(filePath), imageFile)){
					continue;
				}
				FileOutputStream fos = new FileOutputStream(imageFile);

				fos.write(data);
				fos.close();


			}

		}
	}

	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		// The trailing separator keeps a sibling such as ".../Images2/a" from passing as inside
		// ".../Images".
		String base = directory.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	public static String getImagesDirectoryForBook(String partIdentifier){


		String fullPath;
		fullPath = CBDReader.getMediaDirectory();

		// decryptImagesForBook rebuilds this same path, so both must change together.
		String bookImageDirectory = fullPath+File.separator+partIdentifier+File.separator+"Images"+File.separator;

		File saveDirectory = new File(bookImageDirectory);
		if (!saveDirectory.exists()){ 
			saveDirectory.mkdirs();
		}

		return bookImageDirectory;

	}

	public static void decryptImagesForBook(String partIdentifier){
		
		String fullPath;
		fullPath = CBDReader.getMediaDirectory();

		String bookImageDirectory = fullPath+File.separator+partIdentifier+File.separator+"Images"+File.separator;
		
		// makes sure the image directory exists
		getImagesDirectoryForBook(partIdentifier);
		
        File folder = new File(bookImageDirectory);

        String [] list = folder.list();
        
        String tempDirectoryPath = EbookImages.getTempDirectoryForEncryptedImages();
        
        if (list != null){
        	
			for (String fileName : list){
	
				// The name is cut at the first ".encrypted", so "p1.png.encrypted" is written to
				// the temp directory as "p1.png".
				int extensionPosition = fileName.indexOf(".encrypted");
	
				if (extensionPosition >= 0){
					
					byte[] data = null;
					
					// the key sits at characters 50-66 of the file, the cipher text follows it
					String fileContentOfEncryptedFile = readFile(bookImageDirectory+fileName);
					// A file shorter than 66 characters makes substring throw; this is not caught
					// and ends the loop.
					String decryptionKeyString = fileContentOfEncryptedFile.substring(50, 66);
					
					BlockTEADecryptor btea = new BlockTEADecryptor(decryptionKeyString);
					
					String contents = fileContentOfEncryptedFile.substring(66);
					String decryptedFileContents = btea.decrypt(contents);
					
					int indexOfBase64Separator = decryptedFileContents.indexOf(",");
					
					try {
						// A Base64 failure leaves data null, so this image is skipped and the loop
						// goes on.
						data = Base64.decode(decryptedFileContents.substring(indexOfBase64Separator+1));
					} catch (IOException e) {
						e.printStackTrace();
					}
	
					if (data!= null){
							
						// The temp path has no part identifier, so same-named images from
						// different parts overwrite each other there.
						File imageFile = new File(tempDirectoryPath+fileName.substring(0, extensionPosition));
						FileOutputStream fos;
						
						
						try {
							fos = new FileOutputStream(imageFile);
							fos.write(data);
							fos.close();
							Log.v("Wrote File", imageFile.getName());
						} catch (Exception e) {
							e.printStackTrace();
						}
					
					
					}
	
				}
				
				
			}

        }
	}

    public static String getTempDirectoryForEncryptedImages(){

        String fullPath;
        fullPath = CBDReader.getMediaDirectory();

        String tempImagesDirectory = fullPath + File.separator + "Temp" + File.separator + "Images" + File.separator;

        File saveDirectory = new File(tempImagesDirectory);
        if (!saveDirectory.exists()){
            saveDirectory.mkdirs();
        }

        return tempImagesDirectory;
    }

	public static void deleteTempDirectoryForEncryptedImages(){

        String fullPath;
        fullPath = CBDReader.getMediaDirectory();

        String tempImagesDirectory = fullPath + File.separator + "Temp" + File.separator + "Images" + File.separator;

		// Only direct children are deleted; the directory itself is kept, and delete results are
		// ignored.
		String[] children = new File(tempImagesDirectory).list();
		if (children != null){
			for (int i = 0; i < children.length; i++) {
			    new File(tempImagesDirectory, children[i]).delete();
			}
		}

	}
	
	
	/**
	 * Lines are rejoined with the system line separator, appended after the last line too, so line
	 * endings can differ from the file's. A read error returns what was read so far.
	 */
	public static String readFile(String filename) {
	    BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException f) { }
	    StringBuilder stringBuilder = new StringBuilder();
	    String ls = System.getProperty("line.separator");
	    String line = null;
	    try {
			while( ( line = reader.readLine() ) != null ) {
			    stringBuilder.append( line );
			    stringBuilder.append( ls );
			}
			reader.close();
		} catch (IOException e){}

	    return stringBuilder.toString();
	}


}

package app.build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * reads all files in the dataresource directory and writes the resource package
 */
public class DataPacker{
	/** name of all files in the directory */
	static String fileNames[]; 
	/** the file objects */
	static ArrayList files; 
	static boolean hasPacked = false;

	/**
	 * This searches the list filled by collectFiles, so collectFiles must have run first.
	 */
	public static File findFile(String n){
		for(int i = 0; i < files.size(); i++){
			File f = (File)files.get(i);
			if(f.getName().equals(n))
				return f;
		}
		return null;
	}

	/**
	 * verifies that the datafile content matches the original files
	 */
	public static void verifyDataFile(String fileName){
		try {
			FileInputStream fis = new FileInputStream(fileName);
			DataInputStream din = new DataInputStream(fis);
			din.readInt(); // size
			int headerSize = din.readInt(); // header size
			
			int numFiles = din.readInt();
			if(hasPacked)
				System.out.println("[TEST] datafile contains packed files");

			// A negative size marks a compressed entry. It is followed by an int with the
			// uncompressed length, which is skipped here.
			int sizes[] = new int[numFiles];
			for(int i = 0; i < numFiles; i++){
				sizes[i] = din.readInt();
				if(sizes[i] < 0){
					sizes[i] = (-sizes[i]);
					din.readInt(); //unused
				}
			}

			String names[] = new String[numFiles];
			int totalDataSize = 0;
			for(int i = 0; i < numFiles; i++){
				names[i] = din.readUTF();
				totalDataSize += sizes[i];
			}

			//read whole file and compare content to original files
			FileInputStream fis2 = new FileInputStream(fileName);
			byte wholeDst[] = TextUtils.readAllBytes(fis2);
			// Data starts after the two leading ints (8 bytes) and the header. Each entry then
			// follows the previous one at the running offset dataOffset.
			int dataStart = (8 + headerSize);

			int dataOffset = 0;
			for(int i = 0; i < names.length; i++){
				int startPos = dataStart + dataOffset;

				File origFile = findFile(names[i]);
				// The header stores compressed names without ".z", so the ".z" file on disk is
				// tried next.
				if(origFile == null) origFile = findFile(names[i] + ".z");

				FileInputStream fis3 = new FileInputStream(origFile);
				byte originalData[] = TextUtils.readAllBytes(fis3);
				
				boolean ok = true;
				for(int b = 0; b < originalData.length; b++){
					if(wholeDst[startPos + b] != originalData[b]){
						ok = false;
						System.out.print(startPos + ":"+ names[i] + ", "+ sizes[i] + " check failed");
						break;
					}
				}
				if(!ok)
					System.exit(1);
				
				dataOffset += sizes[i];
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String spSize = BuildConfig.getParamValue("DOJA_SPSIZE");
		// With DOJA_SPSIZE unset the limit is 0, so any non-empty file fails the check and exits.
		if(spSize == null) spSize = "0";
		reportSize((int)new File(fileName).length(), Integer.parseInt( spSize));
	}

	/**
	 * collect all files in directory
	 * optionally lzw-compressing them
	 */
	public static ArrayList collectFiles(String dir){
		boolean lzw = BuildConfig.indexOfParam("DOJA_COMPRESS_DATA") != -1;

		File baseDir = new File(dir);
		// The listing order is not fixed. Header and data are both written in this list's order,
		// and verifyDataFile depends on that.
		fileNames = baseDir.list();
		files = new ArrayList();

		for(int i = 0; i < fileNames.length; i++){
			String name = fileNames[i];
			File file = new File(dir, name);
			//sprite and image files are skipped, and so are ".z" files left by an earlier run
			if(name.startsWith("g") || name.endsWith(".png") || name.endsWith(".z")) continue; 

			if(lzw){
				if(name.startsWith("i") || name.endsWith(".mid")){ //added uncompressed
					files.add(file);
				}else{
					System.out.print("[INFO] lzw "+name + " ");
					File zFile = new File( file.getAbsolutePath() + ".z" );
					LzwCodec.compressFile(file, zFile);
					
					// The ".z" copy is used only if it is strictly smaller than the source.
					if(zFile.length() < file.length()){
						files.add(zFile);
						System.out.println(file.length()+" > "+zFile.length());
					}else{
						files.add(file);
						System.out.println(" not compressed");
					}
				}
			}else{
				files.add(file);
			}
		}
		return files;
	}
	
	/**
	 * writes the resource package to the final directory
	 * with a header listing each individual file size and name,
	 * and appends the package file id to bin_include.javai
	 */
	public void writeDataFile(String dir){
		String destName = BuildConfig.getParamValue("DOJA_DATAFILENAME");
		System.out.println("[INFO] creating " + destName);

		files = collectFiles(dir);
		try {
			//the package is first written to memory and then to the designated location
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			DataOutputStream dos = new DataOutputStream(bos); 
			// The header gets its own buffer because its length has to be written before it.
			ByteArrayOutputStream bosHeader = new ByteArrayOutputStream();
			DataOutputStream dosHeader = new DataOutputStream(bosHeader);

			// The package is an int total size, an int header length, the header, and then the
			// file data in list order. The header holds an int count, one int size per file,
			// then each name written with writeUTF. Take two files "a" and "b" of 100 and 50
			// bytes: the header is 4+4+4+3+3 = 18 bytes, the total is 8+18+150 = 176, and "b"
			// starts at byte 126.
			int totalDataSize = 0;
			dosHeader.writeInt(files.size());

			for(int i = 0; i < files.size(); i++){
				File f = (File)files.get(i);
				// Sizes are stored as ints.
				int iLen = (int) f.length();
				totalDataSize += f.length();
				if(f.getName().endsWith(".z")){
					hasPacked = true;
					dosHeader.writeInt(-iLen);
					dosHeader.writeInt((int) new File(
							f.getParentFile().getAbsolutePath(), 
							f.getName().substring(0, f.getName().length()-2)).length());
				}else{
					dosHeader.writeInt(iLen);
				}
			}

			for(int i = 0; i < files.size(); i++){
				String name = ((File)files.get(i)).getName();
				
				if(name.endsWith(".z")){
					String storedName = name.substring(0, name.lastIndexOf("."));
					dosHeader.writeUTF(storedName);
				}else{
					dosHeader.writeUTF(name);
				}
			}
			
			byte[] header = bosHeader.toByteArray();
 
			dos.writeInt(8 + header.length + totalDataSize);
			dos.writeInt(header.length);
			dos.write(header);
			
			for(int i = 0; i < files.size(); i++){
				File f = (File)files.get(i);
				byte[] fileData = TextUtils.readAllBytes(new FileInputStream(f));
				
				dos.write(fileData);
			}
			
			byte[] packageBytes = bos.toByteArray();
			if(packageBytes.length == (8 + header.length + totalDataSize))
				System.out.println("[TEST] datafile header ok");
			
			File finalFile = new File("final", destName);
			FileOutputStream fos = new FileOutputStream(finalFile);
			fos.write(packageBytes);
			fos.close();

			//writing the package file id to header
			String md5name = TextUtils.md5Hex(finalFile.getName());
			String destHeader = "tmp";
			destHeader += File.separator + "bin_include.javai";
			// The file is opened in append mode, so every run adds another define line.
			PrintStream ps = new PrintStream(new FileOutputStream(new File(destHeader), true));
			ps.println("#define DOJA_GAME_DATAFILE_ID "+ md5name);
			ps.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	public static void reportSize(int size, int maxSize){
		if(size > maxSize){
			System.out.println("[ERROR] datafile size " + size +"/"+ maxSize);
			System.exit(1);
		}else{
			System.out.println("[INFO] datafile size "+size+"/"+maxSize);
		}
	}
	
	public static void checkSettings(String args[]){
		if(args.length < 2 || !TextUtils.fileExists(args[1])){
			System.out.println("give settings filename as parameter. \"DojaPacker source\\directory targetpackatge.dat tmp"+File.separator+"settings.dts\"");
			System.exit(1);
		}else{
			//load each settings file
			for(int i = 1; i < args.length; i++){
				if(!BuildConfig.loadEnvironment(args[i])){
					System.out.println("error reading settingsfile: " + args[i]);
					System.exit(1);
				}
			}
			if(!BuildConfig.configure()){
				System.out.println("error processing settings");
				System.exit(1);
			}
		}
	}
	
	public static void writeJarPackage(String dir, String fileName){
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(fos);

			JarOutputStream jar = new JarOutputStream(bos, new Manifest());

			ArrayList files = collectFiles(dir); 

			byte[] buffer = new byte[4096];
			int bytes_read;
			for(int i = 0; i < files.size(); i++){
				File f = (File)files.get(i);
				jar.putNextEntry(new JarEntry(f.getName()));
				InputStream in = new BufferedInputStream(
						new FileInputStream(f));
				while ((bytes_read = in.read(buffer)) != -1)
					jar.write(buffer, 0, bytes_read);
				in.close();
			}

			jar.close();
			
			byte[] data = bos.toByteArray();
			
			// The prefix counts its own 4 bytes, so a 1000-byte jar gives a prefix of 1004 and a
			// 1004-byte file.
			dos.writeInt(data.length + 4);
			dos.write(data);

			fos.close();
			
			String spSize = BuildConfig.getParamValue("DOJA_SPSIZE");
			if(spSize == null) spSize = "0";
			reportSize((int)new File(fileName).length(), Integer.parseInt( spSize));
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * parameters:
	 * 1) path to resource files. From this directory all files will be packed into the package
	 * 2) and following: settings files
	 */
	public static void main(String[] args) {
		// args[0] is the resource directory, and args[1] onward are settings files, loaded in
		// order.
		checkSettings(args);
		String finalFile = "final"+File.separator+BuildConfig.getParamValue("DOJA_DATAFILENAME");
		
		DataPacker dp = new DataPacker();
		if(BuildConfig.indexOfParam("DOJA_COMPRESS_ALL_JAR") != -1){
			writeJarPackage(args[0], finalFile );
		}else{
			dp.writeDataFile(args[0]);
			verifyDataFile(finalFile );
		}

		//copy the package to tmp/finaljar/S.dat
		try {
			File copy = new File("tmp"+File.separator+"finaljar", "S.dat");
			FileOutputStream fos = new FileOutputStream(copy);
			FileInputStream fis = new FileInputStream(new File(finalFile));
			int len;
			byte[] blk = new byte[4096];
			
			while((len = fis.read(blk)) > -1)
				fos.write(blk, 0, len);
			
			fos.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		System.exit(0);
	}
}

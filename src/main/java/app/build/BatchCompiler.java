/*
 * Reads a build script that maps directories to option strings, then compiles each directory in
 * turn. readScript stores the entries in this object, which is itself the Hashtable. compileAll
 * wraps each entry in a Target. compileTargets looks for mrgmake.ini in each directory and passes
 * it, with the options and the shell path, to a CompileGroup. setShellPath should be called before
 * compileAll, because otherwise each group receives a null shell path.
 */
package app.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class BatchCompiler extends Hashtable{

	public void loadScript(String scriptPath) throws IOException {
		FileInputStream fis = new FileInputStream(new File(scriptPath));
		readScript(fis);
	}
	
	public void readScript(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String str = null;
		while ((str = br.readLine()) != null) {
			str = str.trim();
			// Comment lines are skipped after trimming; blank lines and lines without a space add
			// no entry.
			if(str.startsWith("#")) continue;
			// The line is split at its first space, so "src/game -O2 -g" stores key "src/game"
			// with value "-O2 -g". A repeated key replaces the earlier one.
			int pos = str.indexOf(" ");
			if(pos > -1){
				put(str.substring(0, pos),
					str.substring(pos + 1));
			}
		}
	}
	
	public void compileAll(){
		// Targets follow the Hashtable's key order, not their order in the script.
		Enumeration enumeration = keys();
		String path = null;
		targets = new ArrayList();
		while (enumeration.hasMoreElements()) {
			path = (String)enumeration.nextElement();
			String options =  (String) get(path);
			Target t = new Target(path, options);
			targets.add(t);
		}
		compileTargets(targets);
	}
	
	public void compileTargets(ArrayList targetList){
		File baseDir = new File(".");
		Target target;
		File compileDir;
		File compileInstructions;
		CompileGroup group;
		
		for (int i = 0; i < targetList.size(); i++) {
			target = (Target)targetList.get(i);
			// Paths are resolved against the current working directory.
			compileDir = new File(baseDir,  target.getPath());
			// A missing directory or a missing mrgmake.ini is only logged, and the loop moves on
			// to the next target.
			if(compileDir.exists()){
				log("[BATCH_COMPILER] compile target " + compileDir);
				compileInstructions = new File(compileDir,  "mrgmake.ini");
				if(compileInstructions.exists()){
					group = new CompileGroup(compileInstructions.getAbsolutePath(), target.getOptions());
					group.setWorkDir(compileDir.getAbsolutePath());
					group.setShellPath(shellPath);
					group.compileAll();
				}else{
					log("[ERROR] " + compileInstructions + " missing!");
				}
			}else{
				log("[ERROR] Target path " + compileDir +" does not exist!");
			}
		}
	}
	
	final private void log(String s){
		System.out.println(s);
	}
	
	private ArrayList targets;
	
	public static void main(String[] args) {
		BatchCompiler bc = new BatchCompiler();
		
		if(args.length > 1){
			// The settings file is loaded before any script is read, so it is ready for every
			// CompileGroup.
			BuildConfig.loadEnvironment("tmp" + File.separator + "settings.dts");
			bc.setShellPath(args[0]);
			try {
				bc.loadScript(args[1]);
				bc.compileAll();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			System.out.println("Usage:\n\tBatchCompiler path_to_4nt compile_script.ini\n");
			System.exit(-1);
		}
	}
	
	public void setShellPath(String shellPath) {
		this.shellPath = shellPath;
	}
	private String shellPath;

	private final void initFields() {
		targets = null;
		shellPath = null;
	}
	
	public BatchCompiler() {
		initFields();
	}
	
	static class Target {
		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getOptions() {
			return options;
		}

		public void setOptions(String options) {
			this.options = options;
		}

		private String path; 
		private String options;

		private final void initFields() {
			path = null;
			options = null;
		}
		
		public Target() {
			initFields();
		}
		
		public Target(String path, String options) {
			initFields();
			setPath(path); 
			setOptions(options);
		}
	}
}

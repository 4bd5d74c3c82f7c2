/*
 * Rewrites a generated descriptor once the jar exists, putting in the jar's real byte size and its
 * URL. The parameters are the input path, output path, jar path, jar URL and the encoding used for
 * both reading and writing. An optional sixth parameter loads a build environment and configures
 * it first. With the DOJA parameter set, every "name: value" line is written as "name = value",
 * and some names take their values from configuration. Without it, only the MIDlet jar lines
 * change and every other line is copied. Any read or write failure ends the process with exit code
 * 1.
 */
package app.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JadPostModifier {
	public static void modify(String [] params) {
		if (params.length < 5) {
			System.out.println("ERROR: PostJadModifier: not enough parameters!");
			System.exit(1);
		}
		
		String input = params[0];
		String output = params[1];
		String jar = params[2];
		String jarUrl = params[3];
		String outEnc = params[4];
		
		if (params.length > 5) {
			// load environment
			BuildConfig.loadEnvironment(params[5]);
			BuildConfig.configure();
		}
		
		// calculate jar file size
		File jarFile = new File(jar);
		// File.length returns 0 for a file that does not exist, so a wrong jar path gives size "0"
		// rather than an error.
		String jarSize = "" + jarFile.length();
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(input), outEnc));
			PrintStream writer = new PrintStream(new FileOutputStream(new File(output)), true, outEnc);
			
			String line;
			
			
			if(BuildConfig.indexOfParam("DOJA") != -1) {
				while ((line = reader.readLine()) != null) {
					int colon = line.indexOf(':');
					String lineOut = null;
					
					// Lines without a colon are not written to the output at all.
					if(colon != -1) {
						String paramName = line.substring(0,colon).trim();
						// Only the first colon splits the line, so a value that itself holds
						// colons, such as a time "12:00", keeps them.
						String paramValue = line.substring(colon + 1,line.length()).trim();
						
						if(paramName.equals("AppSize"))
							paramValue = jarSize;
						else if(paramName.equals("PackageURL")){
							paramValue = BuildConfig.getParamValue("DOJA_APPLICATION_URL") + jarUrl;
						}else if(paramName.equals("SPsize"))
							paramValue = BuildConfig.getParamValue("DOJA_SPSIZE");
						else if(paramName.equals("AppParam"))
							paramValue = BuildConfig.getParamValue("DOJA_DATA_URL");
						else if(paramName.equals("LastModified")){
							// Uses US locale so day and month names are English whatever the build
							// machine's locale is.
							SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
							paramValue = dateFormat.format(new Date());
						}
						
						// A configuration value that is not set becomes empty, so the line is
						// still written.
						if (paramValue == null)
							paramValue = "";
						
						paramValue = TextUtils.replaceVariables(paramValue);
						
						lineOut = paramName + " = " + paramValue;
						
						writer.println(lineOut);
					}
				}
			}else{
				while ((line = reader.readLine()) != null) {
					// Matching is by substring anywhere in the line, and the whole line is
					// replaced. When JMF_CUSTOM_MIDLET_JAR_URL is set, the original URL line is
					// kept.
					if (line.indexOf("MIDlet-Jar-Size") != -1)
						writer.println("MIDlet-Jar-Size: " + jarSize);
					else if (line.indexOf("MIDlet-Jar-URL") != -1)
						if (BuildConfig.indexOfParam("JMF_CUSTOM_MIDLET_JAR_URL") < 0)
							writer.println("MIDlet-Jar-URL: " + jarUrl);
						else
							writer.println(line);
					else
						writer.println(line);
				}
			}
		} catch (Exception e) {
			System.out.println("ERROR: PostJadModifier: error doing the conversion!");
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		modify(args);
	}
}

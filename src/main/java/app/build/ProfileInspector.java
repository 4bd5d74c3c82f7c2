/*
 * Command-line tool that prints the build parameters a handset profile ends up with. It loads the
 * environment file and adds the extra arguments, DEFAULTS, EMERGEPATH, H_<HANDSET> and
 * EMERGE_SERVICEPACK as parameters. It then reads data/handset.ini under the emerge path and lists
 * every parameter.
 */
package app.build;

import java.io.File;

public class ProfileInspector {
	static public void inspectProfile(String[] args) {
		if (args.length < 2) {
			System.out.println("Usage: ProfileInspector <envvariablefile> <handset> [options]");
			System.exit(1); return;
		}
		
		if (!BuildConfig.loadEnvironment(args[0])) {
			System.out.println("error reading settingsfile: " + args[0]);
			System.exit(1); return;
		}		
		
		for (int i = 2; i < args.length; i++)
			BuildConfig.addParam(args[i], "");
		
		BuildConfig.addParam("DEFAULTS", "");
		BuildConfig.addParam("EMERGEPATH", BuildConfig.emergePath);
		BuildConfig.addParam("H_" + args[1].toUpperCase(), "");
		BuildConfig.addParam("EMERGE_SERVICEPACK", String.valueOf(Integer.MAX_VALUE));
		
		System.out.println(BuildConfig.emergePath + File.separator + "data" + File.separator + "handset.ini");
		BuildConfig.loadParamFile(BuildConfig.emergePath + File.separator + "data" + File.separator + "handset.ini");
		
		String[] result;
		for (int i = 0; i < BuildConfig.paramCount(); i++) {
			result = BuildConfig.getParam(i);
			// A parameter with an empty value is printed as a bare name, others as "name = value".
			if (result[1].equals("")) {
				System.out.println(result[0]);
			} else {
				System.out.println(result[0] + " = " + result[1]);
			}
		}
	}

	public static void main(String[] args) {
		inspectProfile(args);
	}
}

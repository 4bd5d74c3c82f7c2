/*
 * Turns one built package into per-platform deliverables. The input file name is split on
 * underscores into platforms, locale, game name and version. The input's text becomes a descriptor
 * template, with its jar URL and size lines replaced by placeholders. For each platform,
 * generatePackage writes a .mrg property file, a filled .jad, an empty .txl and a copy of the
 * sibling jar, all under a name built from nameTemplate. An error writing one output is printed
 * and the loop carries on, while check exits the VM on fatal conditions.
 */
package app.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class JadGenerator {
    
    /**
     * parseJarName fills these fields; generatePackage sets nameTemplate afterwards.
     */
    static class JarInfo {
        String gameName;
        String locale;
        String version;
        String nameTemplate;
        int versionCode;
        ArrayList platforms;
        
        public String toString() {
            return gameName+' '+locale+" v"+version+'('+versionCode+") "+platforms;
        }
        
        private final void initPlatforms() {
            platforms = new ArrayList();
        }
        
        JarInfo() {
            initPlatforms();
        }
    }
    
    public static void generatePackage(String jarFileName) {
        File jarFile = new File(jarFileName);
        String packageName = jarFile.getName();
        // The input name must contain a dot. The part before the last dot picks the sibling .jar
        // that is measured and copied.
        packageName = packageName.substring(0, packageName.lastIndexOf('.'));
        File finalJarFile = new File(jarFile.getParentFile(), packageName+".jar");
        check(jarFile.exists(), jarFile.getName()+" does not exists");
        
        JarInfo jarInfo = parseJarName(jarFile);
        // Version dots become underscores, so version 1.2.3 ends the name in _v1_2_3.
        jarInfo.nameTemplate = "acme_%GAMENAME%_%PLATFORMNAME%_%LOCALE%_v"+jarInfo.version.replaceAll("\\.", "_");
        System.out.println("\n");
        System.out.println(jarInfo);
        System.out.println("\njadfile:");
        String jadFileTemplate = readJadTemplate(jarFile);
        for (int i=0, c=jarInfo.platforms.size(); i<c; i++) {
            // create mrg properties
            String mrgTemplate = buildMrgContent(jarInfo, i);
            // buildMrgContent applies the same substitution for FILENAMETEMPLATE, so the .mrg
            // names the files written here.
            String outputName = jarInfo.nameTemplate.replaceAll("%GAMENAME%", jarInfo.gameName)
                    .replaceAll("%PLATFORMNAME%", (String) jarInfo.platforms.get(i)).replaceAll("%LOCALE%", jarInfo.locale.toUpperCase());

            try {
                FileOutputStream mrgos = new FileOutputStream(new File(jarFile.getParentFile(), outputName+".mrg"));
                mrgos.write(mrgTemplate.getBytes());
                mrgos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }


            // create and save jad template
            String jadFile = jadFileTemplate.replaceAll("%JARSIZE%", finalJarFile.length()+"").replaceAll("%JARNAME%", outputName
                    +".jar");
            // %JARSIZE% takes the size of the one sibling jar. That size fits every platform
            // because each output jar is a byte copy of it.
            try {
                FileOutputStream fos = new FileOutputStream(new File(jarFile.getParentFile(),outputName + ".jad"));
                fos.write(jadFile.getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // create empty .txl file
            try {
                new FileOutputStream(new File(jarFile.getParentFile(),outputName + ".txl")).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // copy the original jar for each platform
            try {
                // Copies in 4096-byte chunks until read returns -1.
                FileInputStream fis = new FileInputStream(finalJarFile);
                FileOutputStream fos = new FileOutputStream(new File(jarFile.getParentFile(), outputName+".jar"));
                byte [] buffer = new byte[4096];
                int read = -1;
                while ( (read = fis.read(buffer)) > -1 )
                    fos.write(buffer, 0, read);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static final void appendProperty(StringBuffer sb, String name, String value) {
        sb.append(name);
        sb.append("=");
        sb.append(value);
        sb.append("\r\n");
    }
    
    /**
     * Lines are NAME=VALUE with CRLF endings. SHORTNAME is AC plus the first letter of the game
     * name, so game Blast gives ACB. COMPILETIMESTAMP is the current time in milliseconds.
     */
    public static String buildMrgContent(JarInfo jarInfo, int platformIndex) {
        StringBuffer mrg = new StringBuffer();
        appendProperty(mrg, "SHORTNAME", "AC" + (jarInfo.gameName.substring(0, 1)));
        appendProperty(mrg, "AREACODE", "XX");
        appendProperty(mrg, "COMPILETIMESTAMP", System.currentTimeMillis() + "");
        appendProperty(mrg, "FILENAMETEMPLATE", jarInfo.nameTemplate.replaceAll("%GAMENAME%", jarInfo.gameName).replaceAll("%PLATFORMNAME%", (String) jarInfo.platforms.get(platformIndex)).replaceAll("%LOCALE%", jarInfo.locale.toUpperCase()));
        appendProperty(mrg, "FINALDIRECTORY", "final\\");
        appendProperty(mrg, "DISTVERSION", "MRG");
        appendProperty(mrg, "PLATFORMNAME", (String) jarInfo.platforms.get(platformIndex));
        appendProperty(mrg, "VERSION", jarInfo.version);
        appendProperty(mrg, "LANGUAGELIST", jarInfo.locale);
        appendProperty(mrg, "RUNKOTYPE", "0");
        appendProperty(mrg, "GAMETYPE", "1");
        appendProperty(mrg, "PROJECTSTATUS", "0");
        appendProperty(mrg, "EMERGEVERSION", "0.0.0");
        // USER is the COMPUTERNAME value from the environment loaded in main. If it is absent,
        // StringBuffer appends the text null.
        appendProperty(mrg, "USER", (String) BuildConfig.environment.get("COMPUTERNAME"));
        return mrg.toString();
    }
    
    /**
     * Reads the file as text and rebuilds it with CRLF endings. Lines starting with Jump are
     * dropped, and the MIDlet-Jar-URL and MIDlet-Jar-Size lines become placeholders. On an error
     * check exits the VM, so the null return is not reached.
     */
    public static String readJadTemplate(File jarFile) {
        try {
            StringBuffer sb = new StringBuffer();
            BufferedReader br = new BufferedReader(new FileReader(jarFile));
            String line = null;
            while ( (line = br.readLine()) != null) {
                if (line.startsWith("Jump"))
                    continue;
                if (line.startsWith("MIDlet-Jar-URL:")) {
                    sb.append("MIDlet-Jar-URL: %JARNAME%");
                    sb.append('\r');
                    sb.append('\n');
                } else if (line.startsWith("MIDlet-Jar-Size:")) {
                    sb.append("MIDlet-Jar-Size: %JARSIZE%");
                    sb.append('\r');
                    sb.append('\n');
                } else {
                    sb.append(line);
                    sb.append('\r');
                    sb.append('\n');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            check(false, e.getMessage());
        }
        return null;
    }
    
    /**
     * Example: acme_f_N70_K750_en_Blast_v1_2_3.jad splits into acme, f, N70, K750, en, Blast, v1,
     * 2, 3.jad. After f, tokens are platforms until the first two-character token, which gives the
     * locale EN; the token after it is the game name Blast. The v token starts the version, and
     * each later token adds a part cut at its first dot, giving 1.2.3 and versionCode 1<<16 | 2<<8
     * | 3 = 66051. Version parts must be numbers, or parseInt throws.
     */
    public static JarInfo parseJarName(File jarFile) {
        JarInfo out = new JarInfo();
        StringTokenizer tokens = new StringTokenizer(jarFile.getName(), "_");
        
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (token.equalsIgnoreCase("f")) {
                while (tokens.hasMoreTokens()) {
                    String platformToken = tokens.nextToken();
                    if (platformToken.length() == 2) {
                        out.locale = platformToken.toUpperCase();
                        out.gameName = tokens.nextToken();
                        break;
                    }
                    out.platforms.add(platformToken);
                }
            } else if (token.startsWith("v")) {
                out.version = token.substring(1);
                while (tokens.hasMoreTokens()) {
                    String versionPart = tokens.nextToken();
                    // strip away everything after a dot
                    int dotIndex = 0;
                    while ( (dotIndex = versionPart.indexOf(".")) > -1)
                        versionPart = versionPart.substring(0, dotIndex);
                    out.version += '.' + versionPart;
                }

                // Missing minor or revision parts count as 0, so "1.2" gives 0x010200.
                String [] versionNums = (out.version + ".0.0").split("\\.");
                out.versionCode = (Integer.parseInt(versionNums[0]) << 16 | Integer.parseInt(versionNums[1]) << 8 | Integer.parseInt(versionNums[2]));
                return out;
            }
        }
        return out;
    }
    
    /**
     * When the condition is false, prints the message and exits with status 1.
     */
    public static void check(boolean cond, String text) {
        if (!cond) {
            System.out.println(text);
            System.exit(1);
        }
    }
    
    /**
     * args[0] is loaded before generatePackage because buildMrgContent reads COMPUTERNAME from
     * BuildConfig.environment.
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            check(false, "\nUsage:\naddext settings.dts filename.jad\n");
        } else {
            BuildConfig.loadEnvironment(args[0]);
            generatePackage(args[1]);
        }
        System.exit(0);
    }
}

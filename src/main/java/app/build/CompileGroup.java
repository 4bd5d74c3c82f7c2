/*
 * Runs build compiles described by a config file split into [NAME] sections, where each
 * CompileGroup collects the entries of its own section. A DOGROUPS entry creates child groups,
 * which read the same file in their constructors, and compileAll walks that tree depth first. For
 * a group with AREAS, makeGroup expands areas, languages and platforms into runCompile calls. Each
 * call writes a batch file that sets every section entry as an environment variable and calls
 * cn.bat. Success is judged by a compile.err marker file, and a successful run can feed its
 * generated .mrg into GameDb.
 */
package app.build;

import app.gamedata.GameDb;
import app.gamedata.MrgReader;
import app.imageexport.Logger;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class CompileGroup {
    /**
     * One config line split on whitespace: the first token is the key, the rest are values.
     */
    private static class ConfigLine {
        String key;
        String[] values;
        
        public String getKey() {
            return key;
        }
        public String[] getValues() {
            return values;
        }

        /**
         * The caller skips blank lines, so there is at least one token. A line holding only a key
         * gets an empty values array.
         */
        public ConfigLine(String cfgLine) {
            StringTokenizer tok = new StringTokenizer(cfgLine);
            values = new String[tok.countTokens()-1];
            key = tok.nextToken();
            int i=0;
            while (tok.hasMoreTokens())
                values[i++] = tok.nextToken();
        }
    }
    
    public static Logger log = new Logger("CompileTool", "compile.log");
    
    public String groupName;
    public String configFile;
    public boolean hasAreas;
    public Vector subGroups;
    private ByteArrayOutputStream outputBuffer;
    private PrintStream logStream;
    private boolean failed;
    /**
     * Package status passed to MrgReader.load. It stays -1 unless ADD_TO_DB gives a parsable
     * number.
     */
    private int dbStatus;
    private boolean addToDb;
    private boolean replaceDb;
    private String workDir;
    /**
     * Next free n for cn.error<n>.log in workDir, counted per group. Each failed run uses two
     * values.
     */
    private int errorIndex;
    
    public ConfigLine [] entries;
    public static String shellPath;

    /**
     * Writes the static field, so the path applies to every CompileGroup, not just this one.
     */
    public void setShellPath(String shellPath) {
        CompileGroup.shellPath = shellPath;
    }
    
    private final void reset() {
        outputBuffer = null;
        logStream = null;
        failed = false;
        dbStatus = -1;
        addToDb = false;
        replaceDb = false;
        workDir = null;
        errorIndex = 0;
    }
    
    /**
     * Lines are trimmed and upper-cased before parsing, so section names, keys and values all
     * compare in upper case; groupName is upper-cased in the constructor to match. If the section
     * appears more than once, entries from every occurrence are collected. On a read error the
     * entries gathered so far are still kept.
     */
    private final void readConfig() {
        Vector entryVector = new Vector();
        try {
            BufferedReader br = new BufferedReader(new FileReader(configFile));
            String line;
            boolean areaFound = false;
            while ( (line = br.readLine()) != null) {
                line = line.trim().toUpperCase();
                if (line.startsWith("#") || line.length() == 0)
                    continue;
                if (line.startsWith("[") && line.endsWith("]")) {
                    //  if line is "[" groupName "]" then we decide if the parsing is in range
                    areaFound = line.substring(1, line.length()-1).trim().equals(groupName);
                } else {
                    if (areaFound) {
                        // if parsing is in the area of interest then collect the entry
                        ConfigLine entry = new ConfigLine(line);
                        // DOGROUPS is not stored as an entry, so it never reaches the batch file.
                        // Each child re-reads the config in its constructor, so the DOGROUPS
                        // references must not form a cycle.
                        if (entry.key.equals("DOGROUPS")) {
                            for (int i=0, c=entry.values.length; i<c; i++) {
                                subGroups.add(new CompileGroup(configFile, entry.values[i]));
                            }
                            continue;
                        }
                        if (entry.key.equals("AREAS")) {
                            hasAreas = true;
                        }
                        if (entry.key.equals("ADD_TO_DB")) {
                            // If the value is not a number or is absent, the exception skips
                            // addToDb = true. addToDb then stays false and dbStatus stays -1.
                            try {
                                dbStatus = Integer.parseInt(entry.values[0]);
                                addToDb = true;
                                if (entry.values.length>1) {
                                    // Values were upper-cased while reading, hence the
                                    // case-insensitive compare.
                                    replaceDb = entry.values[1].equalsIgnoreCase("replace");
                                }
                            } catch (Exception e) {
                                System.out.println("WARNING: Package status not defined for ADD_TO_DB using -1");
                            }
                        }
                        entryVector.add(entry);
                    } else {
                        continue;
                    }
                }
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        entries = (ConfigLine[]) entryVector.toArray(new ConfigLine[0]);
    }
    
    /**
     * Returns the first entry with that key, or null if none matches.
     */
    private final ConfigLine findEntry(String key) {
        for (int i=0, c=entries.length; i<c; i++) {
            if (entries[i].key.equals(key)) {
                return entries[i];
            }
        }
        return null;
    }
    
    /**
     * Example: AREAS EU, EU N70 K750, MULTILANG EN DE and SINGLELANG FR give four runs. These are
     * "N70 K750" with EN, the same platforms with DE, then N70 with FR and K750 with FR.
     */
    private final void makeGroup() {
        System.out.println("makegroup: "+groupName);
        ConfigLine distversion = findEntry("DISTVERSION");
        if (distversion == null) {
            System.out.println("WARNING: DISTVERSION not defined for group "+groupName);
            // With no DISTVERSION nothing is compiled for this group, but compileAll still runs
            // its subgroups.
            return;
        }
        ConfigLine singlelang = findEntry("SINGLELANG");
        ConfigLine multilang = findEntry("MULTILANG");
        ConfigLine extraparams = findEntry("EXTRAPARAMS");
        String extraParamLine = "";
        if (extraparams != null) {
            for (int i=0, c=extraparams.values.length; i<c; i++) {
                if (i>0)
                    extraParamLine += ' ';
                extraParamLine += extraparams.values[i];
            }
        }
        extraParamLine = extraParamLine.trim();
        ConfigLine areas = findEntry("AREAS");
        String distversionval = distversion.values[0];
        // Only reached when AREAS was seen, so areas is set. Each area name must also appear as
        // a key whose values are platform names.
        for (int i=0, c=areas.values.length; i <c; i++) {
            String currentTarget = areas.values[i];
            ConfigLine areaPlatforms = findEntry(currentTarget);
            if (areaPlatforms == null) {
                System.out.println("AREA "+currentTarget+" not found in group "+groupName);
                System.exit(1);
            }
            
            // if multilang is not null then run a compile with all platforms together
            if (multilang != null) {
                for (int j=0, d=multilang.values.length; j<d; j++) {
                    String lang = multilang.values[j];
                    String platforms = "";
                    // The loop body is empty: the update step appends each platform plus a space,
                    // and the trailing space is trimmed in the call.
                    for (int k=0, e=areaPlatforms.values.length; k<e; platforms += areaPlatforms.values[k++]+' ');
                    runCompile(distversionval, lang, currentTarget, platforms.trim(), extraParamLine);
                }
            }
            
            // if singlelang is not null then run a compile for each platform
            if (singlelang != null) {
                for (int k=0, e=singlelang.values.length; k<e; k++) {
                    String lang = singlelang.values[k];
                    for (int j=0, d=areaPlatforms.values.length; j<d; j++) {
                        runCompile(distversionval, lang, currentTarget, areaPlatforms.values[j], extraParamLine);
                    }
                }
            }
            
        }
    }
    
    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }
    
    /**
     * The cn.bat arguments are platforms, language, distversion, target and extra params, in that
     * order.
     */
    public void runCompile(String distversion, String language, String target, String platforms, String extraParams) {
        String paramLine = platforms+' '+language+' '+distversion+' '+target+' '+extraParams;
        System.out.print(paramLine+".");
        // A local copy, so a failed run turns off the database step only for this call and not for
        // later runs of the group.
        boolean addToDb = this.addToDb;
        // The default is stored in the field, so later runs of this group reuse the same
        // directory.
        if (workDir == null) {
            workDir = new File(".").getAbsolutePath();
        }
        // its existence after the run marks a failed compile
        File errFile = new File(workDir, "compile.err");
        
        try {
            // The batch file lives in the TEMP directory from BuildConfig.environment and is
            // overwritten on each run.
            File bat = new File(String.valueOf(BuildConfig.environment.get("TEMP")), "compile.bat");
            PrintStream ps = new PrintStream(new FileOutputStream(bat));
            ps.println("cd /d "+workDir);
            // Every entry of the section, including AREAS and the area keys, becomes a set
            // KEY=values line; this is how cn.bat receives the config.
            for (int i=0, c=entries.length; i<c; i++) {
                String valueLine = "";
                String [] values = entries[i].getValues();
                for (int vc=0; vc<values.length; valueLine+=' '+values[vc++]);
                ps.println("set "+entries[i].getKey()+"="+valueLine.trim());
            }
                
            ps.println("call cn.bat "+paramLine);
            ps.close();
            // /c makes the shell run the batch file and then exit.
            String command = shellPath+" /c "+bat.getAbsolutePath();
            
            
            // capture cn.bat output
            this.outputBuffer = new ByteArrayOutputStream();
            logStream = new PrintStream(outputBuffer);
            try {
                // The error marker is written before the process starts. A run counts as succeeded
                // only if compile.err no longer exists once the process has ended.
                FileOutputStream fos = new FileOutputStream(errFile);
                fos.write("uknown error".getBytes());
                fos.close();
            } catch (Exception e) {
                
            }
            Process p = Runtime.getRuntime().exec(command);
            failed = false;
            logStream.println("command: cn.bat "+paramLine);
            InputStream stdout = p.getInputStream(), stderr = p.getErrorStream();
            String stdoutLog = "", stderrLog = "";
            byte [] readBuffer = new byte[8192];
            int read = 0;
            long lastPrint = System.currentTimeMillis();
            int endCode = -1;
            // Polls until exitValue stops throwing. Each pass reads at most one 8192-byte chunk
            // from each stream that has data ready, then sleeps 550 ms if the process is still
            // running. Draining the pipes while waiting keeps a child with a lot of output from
            // stalling on full pipe buffers.
            while (endCode == -1) {
                // Prints a progress dot at most about once per second.
                if (System.currentTimeMillis() - lastPrint > 1000) {
                    System.out.print(".");
                    lastPrint = System.currentTimeMillis();
                }
                
                if (stderr.available() > 0) {
                    read = stderr.read(readBuffer, 0, readBuffer.length);
                    if (read > 0)
                        stderrLog += new String(readBuffer, 0, read);
                }
                if (stdout.available() > 0) {
                    read = stdout.read(readBuffer, 0, readBuffer.length);
                    if (read > 0)
                        stdoutLog += new String(readBuffer, 0, read);
                }
                try {
                    endCode = p.exitValue();
                    break;
                } catch (Exception e) {
                    try { Thread.sleep(550); } catch (Exception e2) {}
                    continue;
                }
            }
            // what the process wrote after the last poll
            stdoutLog += new String(stdout.readAllBytes());
            stderrLog += new String(stderr.readAllBytes());
            
            failed = errFile.exists();
            
            logStream.println("STDOUT_START");
            logStream.println(stdoutLog);
            logStream.println("STDOUT_END");
            logStream.println("STDERR_START");
            logStream.println(stderrLog);
            logStream.println("STDERR_END");
            if (failed) {
                // write output buffer to cn.error<n>.log
                File errorLog = new File(workDir, "cn.error"+(errorIndex++)+".log");
                new FileOutputStream(errorLog).write(outputBuffer.toByteArray());
                outputBuffer = null;
                // TextUtils.copyFile gets the next index as its target, so each failure consumes
                // two indices. The first failure writes cn.error0.log and passes cn.error1.log to
                // the copy; the next failure uses 2 and 3.
                TextUtils.copyFile(errorLog, new File(workDir, "cn.error"+(errorIndex++)+".log"));
                System.out.println("[FAIL]");
                System.out.println("[INFO] See "+errorLog+" for details.");
                log.log("[INFO] See "+errorLog+" for details.");
            }
            p.destroy();
            p = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
        if (!failed) {
            System.out.println("[OK]");
            log.log("[OK] "+paramLine);
        } else {
            addToDb = false;
        }
        
        // add to gamedb if requested
        if (addToDb) {
            File cfgfile = new File(workDir, "tmp/configuration.cjavai");
            if (!cfgfile.exists()) {
                System.out.println("[ERROR] "+cfgfile+" not found !");
                log.log("[ERROR] "+cfgfile+" not found !");
                return;
            }
            try {
                String finaldir = null, filenametemplate = null;
                // For a line containing FINALDIRECTORY or FILENAMETEMPLATE, the value is the text
                // after the line's last space. The loop stops as soon as both have been found.
                BufferedReader br = new BufferedReader(new FileReader(cfgfile));
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (line.indexOf("FINALDIRECTORY") > -1)
                        finaldir = line.substring(line.lastIndexOf(' ')+1, line.length());
                    else if (line.indexOf("FILENAMETEMPLATE") > -1)
                        filenametemplate = line.substring(line.lastIndexOf(' ')+1, line.length());
                    if (finaldir != null && filenametemplate != null)
                        break;
                }
                // For example, final\ and game_v1 give final\game_v1.mrg under workDir. If either
                // key was not found, its part becomes the text null, and the existence check below
                // reports the file as missing.
                String mrgFileName = finaldir+filenametemplate+".mrg";
                File mrg = new File(workDir, mrgFileName);
                if (mrg.exists()) {
                    log.log("[ADD_TO_DB] MrgReader "+mrg+" "+dbStatus);
                    // GameDb.init runs before each load. load reads the mrg with this group's
                    // dbStatus, then install applies it, replacing existing data when ADD_TO_DB
                    // named REPLACE.
                    GameDb.init();
                    MrgReader mr = new MrgReader();
                    mr.load(workDir, mrgFileName, dbStatus);
                    mr.install(replaceDb);
                    mr = null;
                } else {
                    System.out.println("[ERROR] mrg file: "+mrg+" missing!");
                    log.log("[ERROR] mrg file: "+mrg+" missing!");
                }
                
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
            
    }
    
    /**
     * Depth first: this group's own compiles run before any subgroup's.
     */
    public void compileAll() {
        if (hasAreas) {
            makeGroup();
        }
        for (int i=0, c=subGroups.size(); i<c; i++) {
            ((CompileGroup)subGroups.elementAt(i)).compileAll();
        }
    }
    
    /**
     * Arguments are the settings file, the shell path, the config file, then one or more group
     * names. Each group name is compiled as its own tree. A cn.log from an earlier run is deleted
     * first.
     */
    public static void main(String[] args) {
        if (args.length < 4) {
            System.out.println("commandline:\nCompileTool tmp\\settings.dst pathto\\4nt.exe compile.ini COMPILEGROUP");
            System.exit(1);
        }
        BuildConfig.loadEnvironment(args[0]);
        shellPath = args[1];
        String cfg = args[2];
        File oldLog = new File("cn.log");
        if (oldLog.exists()) {
            try { oldLog.delete(); } catch (Exception e) {}
        }
        for (int i=3, c=args.length; i<c; i++) {
            new CompileGroup(cfg, args[i]).compileAll();
        }
    }
    
    /**
     * reset runs first so that readConfig can set dbStatus and the database flags over their
     * defaults.
     */
    public CompileGroup(String configFile, String group) {
        reset();
        this.configFile = configFile;
        this.groupName = group.toUpperCase();
        hasAreas = false;
        subGroups = new Vector();
        readConfig();
    }
}

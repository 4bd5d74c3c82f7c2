package app.build;

import app.imageexport.Logger;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Loads environment variables and build params for MRGDTOOL
 *  then handles building files that contains build commands and variables
 */
public class BuildConfig {
    public static boolean verbose = false;
    public static String modifiers = "public static";
    public static boolean cCodeEnabled = false;

    public static String engineName = null;
    public static String appBaseName = null;
    public static String emergePath = null;
    public static String devPath = null;
    public static String userHomePath = null;
    public static String[] langCodes = null;
    public static String[] langNames = null;
    public static boolean multiLang;
    public static boolean hasRtlLanguage = false;
    public static boolean hasLtrLanguage = false;
    public static boolean[] rtlFlags = null;

    // values read by loadEnvironment e.g. environment.get("MRGDEV");
    public static Hashtable environment = new Hashtable();

    // internal variables
    private static Vector params = new Vector();
    public static Logger logger = null;
    public static Vector includes = new Vector(); // files written to includeList.cjavai
    public static String tmpDir = "tmp" + File.separator + "finaljar" + File.separator;

    static {
        // check if tmp folder exists
        File tmpdir = new File("tmp");
        if (!tmpdir.exists()) {
            tmpdir = new File(".");
        }
        File logFile = new File(tmpdir, "datatool.log");
        logger = new Logger("MrgDatatool", logFile.getAbsolutePath());
    }

    public static void log(String pLog) {
        logger.log(pLog);
        if (verbose) {
            System.out.println(pLog);
        }
    }

    public static void addParam(String pName, String pValue) {
        if (pValue == null) {
            pValue = "";
        }
        String[] entry = {pName, pValue};
        int index = -1;
        if ((index = indexOfParam(pName)) != -1) {
            log("overwriting param " + pName);
            removeParam(index); // remove param if it already exists
        }
        logger.log("addParam name: " + pName + " value: " + pValue);
        params.add(entry);
    }

    public static int paramCount() {
        return params.size();
    }

    public static void removeParam(int pIndex) {
        if (pIndex == -1) {
            logger.log("could not remove param " + getParamName(pIndex) + " it doesn't exist");
            return;
        }
        logger.log("removeParam: " + getParamName(pIndex));
        params.remove(pIndex);
    }

    public static String[] getParam(int pIndex) {
        if (pIndex >= 0 && pIndex < params.size()) {
            return (String[]) params.get(pIndex);
        } else {
            return null;
        }
    }

    public static String getParamName(int pIndex) {
        String data[];

        if ((data = getParam(pIndex)) != null) {
            return data[0];
        }
        return null;
    }

    /**
     *  should be called after all other params added
     */
    public static void encodeParams() {
        for (int i = 0; i < paramCount(); i++) {
            String[] entry = getParam(i);
            if (entry != null) {
                entry[1] = TextUtils.applyCaseFunctions(TextUtils.replaceVariables(entry[1]));
            }
        }
    }

    public static String getParamValue(String pName) {
        return getParamValueAt(indexOfParam(pName));
    }

    public static String getFlagName(int pIndex) {
        String[] entry = getParam(pIndex);

        if (entry != null && entry[1].equals("")) {
            return entry[0];
        }
        return null;
    }

    public static String getParamValueAt(int pIndex) {
        String[] entry = getParam(pIndex);
        if (entry == null) {
            return null;
        }
        return entry[1];
    }

    public static void printParams() {
        Object[] table = params.toArray();
        for (int i = 0; i < table.length; i++) {
            String[] entry = (String[]) table[i];
            System.out.println(entry[0]);
        }
    }

    public static int indexOfParam(String pName) {
        Object[] table = params.toArray();
        for (int i = 0; i < table.length; i++) {
            String[] entry = (String[]) table[i];
            if (entry[0].equalsIgnoreCase(pName) || entry[0].compareTo(pName) == 0) {
                return i;
            }
        }
        return -1;
    }

    private static final int indexOfAny(String pString, char[] pChars, int index) {
        int min = -1;
        for (int i = 0; i < pChars.length; i++) {
            int p = pString.indexOf(pChars[i], index);
            if (min == -1 || (p <= min && p != -1)) {
                min = p;
            }
        }
        return min;
    }

    public static void main(String[] args) {
        evaluateCondition("[ALPHA|BRAVO|(CHARLIE &DELTA )|  ECHO & ( FOXTROT)]");
    }

    /**
     *  evaluates if pCondition is true or false
     *  evaluates each var between operators to be 0 or 1 depending
     *  if pCondition contains var
     */
    public static boolean evaluateCondition(String pCondition) {
        String condition = pCondition;

        if (pCondition.startsWith("[")) {
            condition = pCondition.substring(1, pCondition.length() - 1).toUpperCase().trim();
        }

        int beginIndex = -1;
        int endIndex = -1;
        int searchFrom;
        char[] delimiters = {'|', '!', '&', '(', ')'};

        condition = TextUtils.resolveComparisons(condition);

        do {
            // find next elements region
            endIndex = indexOfAny(condition, delimiters, beginIndex + 1);
            if (endIndex == -1) {
                endIndex = condition.length();
            }

            String elementName = condition.substring(beginIndex + 1, endIndex);

            if (elementName.trim().length() > 0 && !elementName.trim().equals("0") && !elementName.trim().equals("1")) {
                char value = '0';
                if (indexOfParam(elementName.trim()) != -1) {
                    value = '1';
                }
                condition = condition.substring(0, beginIndex + 1) + value + condition.substring(endIndex);
                searchFrom = beginIndex + 2;
            } else {
                searchFrom = endIndex;
            }
        } while ((beginIndex = indexOfAny(condition, delimiters, searchFrom)) != -1);
        return TextUtils.evaluateCondition(condition);
    }

    /**
     *  load initstring parameters from pFilename
     *  - also closes pFilename
     */
    public static void loadParamFile(String pFilename) {
        BufferedReader br = null;
        try {
            br = TextUtils.openTextReader(pFilename);
        } catch (Exception e) {
            return;
        }
        try {
            String str = "";
            boolean readFlags = false;

            while ((str = br.readLine()) != null) {
                str = str.trim();
                if (str.equals("") || str.startsWith("#")) {
                    // skip comments
                } else if (str.toLowerCase().startsWith("include ")) {
                    if (readFlags) {
                        String includeName = str.substring(7, str.length()).trim();
                        loadParamFile(emergePath + File.separator + "data" + File.separator + includeName);
                        loadParamFile("data" + File.separator + includeName);
                        if (userHomePath != null) {
                            loadParamFile(userHomePath + File.separator + "data" + File.separator + includeName);
                        }
                    }
                } else if (str.startsWith("[") && str.endsWith("]")) {
                    readFlags = evaluateCondition(str); // check if should read or not
                } else {
                    if (readFlags) {
                        String nameStr = null;
                        String valueStr = null;
                        int spaceIndex = TextUtils.findWhitespace(str);
                        if (spaceIndex == -1) {
                            nameStr = str.toUpperCase();
                        } else {
                            nameStr = str.substring(0, spaceIndex).trim().toUpperCase();
                            valueStr = str.substring(spaceIndex, str.length()).trim();
                            valueStr = TextUtils.replaceVariables(valueStr);
                        }

                        // if name starts with "!" then remove that variable
                        if (nameStr.startsWith("!")) {
                            nameStr = nameStr.substring(nameStr.indexOf("!") + 1, nameStr.length()).trim();
                            removeParam(indexOfParam(nameStr));
                        } else {
                            addParam(nameStr, valueStr);
                        }
                    }
                }
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error loading parameters from " + pFilename);
        }
    }

    public static boolean loadEnvironment(String pFilename) {
        BufferedReader br;

        // Test access
        try {
            br = new BufferedReader(new FileReader(pFilename));
        } catch (Exception e) {
            System.out.println("Could not read settings from " + pFilename);
            return false;
        }

        try {
            String str = "";
            while ((str = br.readLine()) != null) {
                str = str.trim();
                int ind = str.indexOf("=");
                // lines without "=", such as blank lines, hold no setting
                if (ind != -1) environment.put(str.substring(0, ind).toUpperCase(), str.substring(ind + 1, str.length()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error loading environment varibles");
            return false;
        }
        emergePath = (String) environment.get("EMERGE");
        devPath = (String) environment.get("MRGDEV");
        userHomePath = (String) environment.get("MRGUSERHOME");
        engineName = (String) environment.get("ENGINENAME");
        return true;
    }

    public static void requireValue(String pValue, String pWarning) {
        if (pValue == null || pValue.trim().equals("")) {
            System.out.println("ERROR: " + pWarning);
            System.exit(1);
        }
    }

    public static String readVersion(String pFilename) {
        String highestVersionString = null;
        int highestVersion = 0;
        String versionString = null;

        try {
            BufferedReader br = new BufferedReader(new FileReader(pFilename));

            while ((versionString = br.readLine()) != null) {
                versionString = versionString.trim();
                if (("".equals(versionString) && "".compareTo(versionString) == 0) || (!versionString.startsWith("[") || !versionString.endsWith("]"))) {
                    continue;
                }
                versionString = versionString.substring(1, versionString.length() - 1);
                // loop trough versions and get highest

                String[] parts = versionString.split("\\.");
                if (parts.length < 2 || parts.length > 3) {
                    System.out.println("Warning: Invalid version number in " + pFilename + ": " + versionString);
                } else {
                    try {
                        int version = Integer.parseInt(parts[0]) << 16;
                        version += Integer.parseInt(parts[1]) << 8;
                        if (parts.length == 3) {
                            version += Integer.parseInt(parts[2]);
                        }
                        if (version > highestVersion) {
                            highestVersion = version;
                            highestVersionString = versionString;
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("Warning: Invalid version number in " + pFilename + ": " + versionString);
                    }
                }
            }

        } catch (IOException ioExc) {
            // keep the highest version read so far
        }
        return highestVersionString;
    }

    public static int parseVersionPart(String pVersion, int part) {
        int p1 = pVersion.indexOf(".");
        int p2 = pVersion.indexOf(".", p1 + 1);
        int version;
        String s = "";
        if (part == 0) {
            s = pVersion.substring(0, p1);
        }
        // a two-part version such as "1.0" has revision 0, as readVersion takes it
        if (part == 1) {
            s = pVersion.substring(p1 + 1, p2 == -1 ? pVersion.length() : p2);
        }
        if (part == 2) {
            s = p2 == -1 ? "0" : pVersion.substring(p2 + 1);
        }
        try {
            version = Integer.parseInt(s);
        } catch (Exception e) {
            System.out.println("could not parse version: " + pVersion + " (" + part + ')');
            System.exit(1);
            return -1;
        }
        return version;
    }

    /**
     *  check if EMERGE and engine are compatible
     *  - returns true if all is well
     *  - exits on fatal error
     */
    public static boolean checkEmergeVersion() {
        String emergeVersion = getParamValue("EMERGEVERSION"); // from version history
        String targetEmergeVersion = getParamValue("COMPATIBLE_EMERGEVERSION"); // version of EMERGE the game is compatible with
        if (targetEmergeVersion == null) {
            System.out.println("ERROR: COMPATIBLE_EMERGEVERSION not defined in game's ini file");
            System.out.println("  (COMPATIBLE_EMERGEVERSION parameter means that what is the version of EMERGE");
            System.out.println("   the game has been made compatible with)");
            System.out.println("   current EMERGEVERSION: " + emergeVersion);
            System.exit(1);
        }
        int emergeVersionMajor = parseVersionPart(emergeVersion, 0);
        int targetEmergeVersionMajor = parseVersionPart(targetEmergeVersion, 0);
        int emergeVersionMinor = parseVersionPart(emergeVersion, 1);
        int targetEmergeVersionMinor = parseVersionPart(targetEmergeVersion, 1);
        int emergeVersionRevision = parseVersionPart(emergeVersion, 2);
        int targetEmergeVersionRevision = parseVersionPart(targetEmergeVersion, 2);
        // major and minor versions must match
        if (!(emergeVersionMajor != targetEmergeVersionMajor || emergeVersionMinor != targetEmergeVersionMinor)) {
            if (emergeVersionRevision == targetEmergeVersionRevision) {
                System.out.println("Game is up to date with EMERGE. " + targetEmergeVersion + '=' + emergeVersion);
            } else {
                System.out.println("Game is almost up to date with EMERGE. " + targetEmergeVersion + " vs " + emergeVersion);
            }
        } else {
            // engine is not up to date with emerge, print an error and exit
            System.out.println("ERROR: Game is not up to date.");
            System.out.println("              EMERGEVERSION: " + emergeVersion);
            System.out.println("   COMPATIBLE_EMERGEVERSION: " + targetEmergeVersion);
            System.exit(1);
        }
        return true;
    }


    /**
     *  setup build based params from environment.properties
     */
    public static boolean configure() {
        // supported languages
        LanguageInfo[] languageTable = new LanguageInfo[]{
                new LanguageInfo(true, "ar", "Arabian"),
                new LanguageInfo(false, "bg", "Bulgarian"),
                new LanguageInfo(false, "ca", "Catalan"),
                new LanguageInfo(false, "cs", "Czech"),
                new LanguageInfo(false, "da", "Danish"),
                new LanguageInfo(false, "de", "German"),
                new LanguageInfo(false, "el", "Greek"),
                new LanguageInfo(true, "en-rtl", "shilgnE"),
                new LanguageInfo(false, "en-us", "US english"), new LanguageInfo(false, "en", "English"),
                new LanguageInfo(false, "es-mx", "Mex. Spain"),
                new LanguageInfo(false, "es", "Spanish"),
                new LanguageInfo(false, "et", "Estonian"),
                new LanguageInfo(true, "fa", "Farsi"),
                new LanguageInfo(false, "fi", "Finnish"),
                new LanguageInfo(false, "fr-ca", "Canadian French"),
                new LanguageInfo(false, "fr", "French"),
                new LanguageInfo(true, "he", "Hebrew"),
                new LanguageInfo(false, "hi", "Hindi"),
                new LanguageInfo(false, "hr", "Croatian"),
                new LanguageInfo(false, "hu", "Hungarian"),
                new LanguageInfo(false, "id", "Indonesian"),
                new LanguageInfo(false, "it", "Italian"),
                new LanguageInfo(false, "lv", "Latvian"),
                new LanguageInfo(false, "lt", "Lithuanian"),
                new LanguageInfo(false, "ms", "Malay"),
                new LanguageInfo(false, "ml", "Malayalam"),
                new LanguageInfo(false, "nl", "Dutch"),
                new LanguageInfo(false, "no", "Norwegian"),
                new LanguageInfo(false, "pl", "Polish"),
                new LanguageInfo(false, "pt-br", "Braz.-Port"),
                new LanguageInfo(false, "pt", "Portuguese"),
                new LanguageInfo(false, "ro", "Romanian"),
                new LanguageInfo(false, "ru", "Russian"),
                new LanguageInfo(false, "sk", "Slovak"),
                new LanguageInfo(false, "sl", "Slovenian"),
                new LanguageInfo(false, "sr", "Serbian"),
                new LanguageInfo(false, "sv", "Swedish"),
                new LanguageInfo(false, "th", "Thai"),
                new LanguageInfo(false, "tl", "Tagalog"),
                new LanguageInfo(false, "tr", "Turkish"),
                new LanguageInfo(false, "uk", "Ukraine"),
                new LanguageInfo(true, "ur", "Urdu"),
                new LanguageInfo(false, "vi", "Vietnamese"),
                new LanguageInfo(false, "zh-tw", "Chinese Traditional"),
                new LanguageInfo(false, "zh", "Chinese Simplified"),
                new LanguageInfo(false, "mk", "Macedonian")
        };

        emergePath = (String) environment.get("EMERGE");
        requireValue(emergePath, "environment variable EMERGE not set");
        devPath = (String) environment.get("MRGDEV");
        userHomePath = (String) environment.get("MRGUSERHOME");
        engineName = (String) environment.get("ENGINENAME"); // read "ENGINENAME" var
        requireValue(engineName, "environment variable ENGINENAME not set");

        String midlet_version = null;
        String emergeVersion = null;

        String javalib = (String) environment.get("JAVALIB");
        requireValue(javalib, "environment variable JAVALIB not set");

        addParam("DEFAULTS", null); // default values
        addParam("JAVALIB", javalib);
        addParam("EMERGEPATH", emergePath);
        addParam("ENGINENAME", engineName);

        StringTokenizer paramTokens = null;

        String langParams = "";
        paramTokens = new StringTokenizer((String) environment.get("MPARAMS"));

        // language params are collected, the first other param gets the "H_" prefix
        boolean hasFirstParam = false;
        int paramsAmount = paramTokens.countTokens();
        for (int i = paramsAmount - 1; i >= 0; i--) {

            String paramName = paramTokens.nextToken().toUpperCase();
            boolean isLang = false;
            for (int j = 0; j < languageTable.length; j++) {
                String lowerName = paramName.toLowerCase();
                String langCode = languageTable[j].code;
                if (lowerName.equals(langCode) || lowerName.compareTo(langCode) == 0 || (langCode.length() < lowerName.length() && lowerName.charAt(langCode.length()) == '-' && lowerName.startsWith(langCode))) {
                    isLang = true;
                }
            }
            if (!isLang) {
                if (!hasFirstParam) {
                    hasFirstParam = true;
                    paramName = "H_" + paramName;
                }
                addParam(paramName, "");
            } else {
                langParams = langParams + paramName + ' ';
            }
        }
        langParams = langParams.trim();
        if (langParams.length() == 0) {
            langParams = "EN";
        }
        addParam("LANGS", langParams);

        // language info
        StringTokenizer tokenizer = new StringTokenizer(langParams);
        int tokens = tokenizer.countTokens();
        langCodes = new String[tokens];
        langNames = new String[tokens];
        rtlFlags = new boolean[tokens];
        for (int i = 0; i < tokens; i++) {
            String langCode = tokenizer.nextToken();
            langCodes[i] = langCode.toUpperCase();
            int tableIndex = -1;
            for (int j = 0; j < languageTable.length; j++) {
                if (langCode.toUpperCase().equalsIgnoreCase(languageTable[j].code) || langCode.compareTo(languageTable[j].code) == 0) {
                    tableIndex = j;
                    break;
                }
            }
            if (tableIndex != -1) {
                langNames[i] = languageTable[tableIndex].displayName;
                rtlFlags[i] = languageTable[tableIndex].rtl;
                if (languageTable[tableIndex].rtl) {
                    hasRtlLanguage = true;
                } else {
                    hasLtrLanguage = true;
                }
            } else {
                System.out.println("Fatal error: Languagename for: " + langCode + " not found");
                System.exit(1);
            }
        }

        // some param setup
        if (tokens > 1) {
            multiLang = true;
        } else {
            multiLang = false;
        }

        if (multiLang) {
            addParam("MULTILANG", null);
        } else {
            addParam("SINGLELANG_" + langCodes[0], null);
        }

        String languageList = langCodes[0];
        for (int i = 1; i < langCodes.length; i++) {
            languageList = languageList + '_' + langCodes[i];
        }
        addParam("LANGUAGELIST", languageList);

        // get emerge version
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");

        if ((emergeVersion = readVersion(emergePath + File.separator + "data" + File.separator + "emerge.version")) == null) {
            System.out.println("Fatal error: EMERGE lacks version information in version history!");
            System.exit(1);
        } else {
            addParam("EMERGEVERSION", emergeVersion);
        }
        addParam("COMPILEDATE", dateFormatter.format(Calendar.getInstance().getTime()));
        addParam("COMPILETIME", timeFormatter.format(Calendar.getInstance().getTime()));
        addParam("COMPILETIMESTAMP", String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000));
        addParam("USER", (String) environment.get("USERNAME") + '.' + (String) environment.get("USERDOMAIN"));

        // load engine default parameters
        loadParamFile("data" + File.separator + engineName + ".ini");

        // get APPBASENAME for game specific param loading
        appBaseName = getParamValue("APPBASENAME");
        if (appBaseName == null) {
            System.out.println("ERROR: APPBASENAME not defined");
            System.exit(1);
        }

        // read game version from version history
        String dataDir = getParamValue("DATADIR");
        if (dataDir != null) {
            tmpDir += dataDir + File.separator;
            new File(tmpDir).mkdirs();
        }
        String versionHistoryFile;
        if ((versionHistoryFile = TextUtils.resolveDataFile(appBaseName, "version", "version")) == null || (midlet_version = readVersion(versionHistoryFile)) == null) {
            System.out.println("Fatal error: " + appBaseName + " lacks version information in version history!");
            System.exit(1);
        } else {
            addParam("VERSION", midlet_version);
            addParam("VERSIONS", TextUtils.replace(midlet_version, ".", "_"));
        }

        // C code target uses no modifiers
        if (indexOfParam("CODE_C") != -1) {
            modifiers = "";
            cCodeEnabled = true;
        }

        // now game parameters are loaded
        // scan for area codes and add new param
        for (int i = 0; i < paramCount(); i++) {
            String paramName = getParamName(i);
            if (paramName.indexOf("C_") == 0) {
                if (!paramName.equals("C_XX")) {
                    addParam("AREACODE", getParamName(i).substring(2, 4));
                }
            }
        }
        addParam("RESOLUTION", getParamValueAt(indexOfParam("X_RES")) + 'x' + getParamValueAt(indexOfParam("Y_RES")));

        String jarFileName = getParamValue("FILENAMETEMPLATE");

        // add jar file name to variable
        addParam("JARFILENAME", jarFileName);

        String profileError = getParamValue("PROFILE_ERROR");
        if (profileError != null) {
            System.out.println("\nHANDSET PROFILE ERROR: " + profileError + '\n');
            System.exit(1);
        }

        // check emerge version for all targets not to be sorry later
        checkEmergeVersion();

        System.out.println("HANDSET PROFILE");
        System.out.println("  RESOLUTIONCLASS: " + getParamValue("RESOLUTIONCLASS") + "   (RESOLUTION: " + getParamValue("RESOLUTION") + ')');
        System.out.println("  GAMESPEEDCLASS : " + getParamValue("GAMESPEEDCLASS") + "   (GAMESPEEDFPS: " + getParamValue("GAMESPEEDFPS") + ')');
        System.out.println("  CPUCLASS       : " + getParamValue("CPUCLASS") + "   (CPUSPEED: " + getParamValue("CPUSPEED") + ')');
        System.out.println("  KEYCLASS       : " + getParamValue("KEYCLASS") + "   (KEYLATENCY: " + getParamValue("KEYLATENCY") + ')');

        // set DEFINES
        encodeParams();
        for (int i = 0; i < params.size(); i++) {
            String paramValue = getParamValueAt(i);
            if (paramValue != null) {
                PropertyWriter.setDefine(getParamName(i), paramValue);
            }
        }

        String fileName = getParamValue("DOJA_DATAFILENAME");
        if (fileName != null) {
            String md5 = TextUtils.md5Hex(fileName);
            addParam("DOJA_GAME_DATAFILE_ID", md5);
        }

        System.out.println();

        if (emergePath == null) {
            System.out.println("ERROR: EMERGE env variable not set");
            return false;
        }

        return true;
    }

    public static void writeBidTestFile() {
        PrintStream out = null;
        try {
            out = new PrintStream(new FileOutputStream(new File("tmp" + File.separator + "test.bid")));
            out.println("#ifndef TEST_BID");
            out.println("#define TEST_BID\n");
            out.println("#define AEECLSID_TEST        0x10000001\n");
            out.println("#endif //TEST_BID");
            out.flush();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     *  write files BuildConfig uses to pass params to build scripts
     */
    public static void writeBuildFiles() {
        try {
            // write C header files
            PrintStream out = new PrintStream(new FileOutputStream(new File("tmp" + File.separator + "configuration.cjavai")));
            out.println("#define KEYSET(x) (x+KEYCODEADD)");
            for (int i = 0; i < paramCount(); i++) {
                out.println("#define " + getParamName(i) + ' ' + getParamValueAt(i));
            }
            out.flush();
            out.close();

            // write batch code to set up environment variables

            PrintStream out2 = new PrintStream(new FileOutputStream(new File("tmp" + File.separator + "tmpvars.bat")));

            String compileLibs = getParamValue("COMPILELIBS").trim();
            String linkLibs = getParamValue("LINKLIBS").trim();

            // cleanup the library list
            while (compileLibs.startsWith(";")) {
                compileLibs = compileLibs.substring(1, compileLibs.length());
            }
            while (linkLibs.startsWith(";")) {
                linkLibs = linkLibs.substring(1, linkLibs.length());
            }
            while (compileLibs.endsWith(";")) {
                compileLibs = compileLibs.substring(0, compileLibs.length() - 1);
            }
            while (linkLibs.endsWith(";")) {
                linkLibs = linkLibs.substring(0, linkLibs.length() - 1);
            }

            compileLibs = TextUtils.replace(compileLibs, ";;", ";");
            linkLibs = TextUtils.replace(linkLibs, ";;", ";");

            compileLibs = TextUtils.replace(compileLibs, "\\", File.separator);
            compileLibs = TextUtils.replace(compileLibs, "/", File.separator);
            linkLibs = TextUtils.replace(linkLibs, "/", File.separator);
            linkLibs = TextUtils.replace(linkLibs, "\\", File.separator);

            log("COMPILELIBS=" + compileLibs);
            log("LINKLIBS=" + linkLibs);

            // write build scripts

            if (indexOfParam("DONT_REPLACE_JARSIZE") != -1) {
                out2.println("set DONT_REPLACE_JARSIZE=1");
            }
            if (indexOfParam("DONT_REPLACE_JARURL") != -1) {
                out2.println("set DONT_REPLACE_JARURL=1");
            }
            if (indexOfParam("NO_JAD_POSTPROCESS") != -1) {
                out2.println("set NO_JAD_POSTPROCESS=1");
            }
            if (indexOfParam("MAKEZIP") != -1) {
                out2.println("set MAKEZIP=1");
            }
            out2.println("set COMPILELIBS=" + compileLibs);
            out2.println("set LINKLIBS=" + linkLibs);

            out2.println("set KEEPCLASS=" + getParamValue("KEEPCLASS"));
            out2.println("set JARFILENAME=" + getParamValue("JARFILENAME"));
            out2.println("set OBFUSCATOR=" + getParamValue("OBFUSCATOR"));
            out2.println("set JARPACKER=" + getParamValue("JARPACKER"));
            out2.println("set COMPILER=" + getParamValue("COMPILER"));
            out2.println("set PREVERIFIER=" + getParamValue("PREVERIFIER"));
            out2.println("set EXECUTE=" + getParamValue("EXECUTE"));

            out2.println("set MAXJARSIZE=" + getParamValue("MAXJARSIZE"));
            out2.println("set SAFELIMIT=" + getParamValue("SAFELIMIT"));
            out2.println("set JADENCODING=" + getParamValue("JADENCODING"));
            out2.println("set COMPILESYSTEM=" + getParamValue("COMPILESYSTEM"));
            out2.println("set BREWSIGFILE=" + getParamValue("BREWSIGFILE"));

            out2.println("set FINALDIRECTORY=" + getParamValue("FINALDIRECTORY").replace('/', File.separatorChar));
            // prepare environment for compiling
            // - create test.bid file for brew if brew compiling system being used
            if (indexOfParam("BREW") != -1) {
                writeBidTestFile();
            }
            if (indexOfParam("DISTVERSION") != -1) {
                out2.println("set DISTVERSION=" + getParamValue("DISTVERSION"));
            }

            if (indexOfParam("COMPILERDEBUG") != -1) {
                out2.println("set COMPILERDEBUG=-g");
            } else {
                out2.println("set COMPILERDEBUG=-g:none");
            }

            if (indexOfParam("SAFE") != -1) {
                out2.println("set SAFE=1");
            } else {
                out2.println("set SAFE=0");
            }
            out2.println("set CUSTOM_APPLET_FONT_FILENAME=" + getParamValue("CUSTOM_APPLET_FONT_FILENAME"));
            out2.flush();
            out2.close();
            // write param file

            out2 = new PrintStream(new FileOutputStream(new File("tmp" + File.separator + "tmp.mrg")), true, "UTF-8");
            for (int i = 0; i < paramCount(); i++) {
                out2.println(getParamName(i) + '=' + getParamValueAt(i));
            }
            out2.flush();
            out2.close();


            // write include list
            PrintStream out3 = new PrintStream(new FileOutputStream(new File("tmp" + File.separator + "includeList.cjavai")));
            for (int i = 0; i < includes.size(); i++) {
                out3.println("#include \"" + includes.elementAt(i) + '"');
            }
            out3.flush();
            out3.close();

        } catch (Exception e) {
            // write failed
            e.printStackTrace();
            System.out.println("Exception writing commandline.javai tmpvars.bat or tmp.mrg");
            System.exit(1);
        }
    }

    static class LanguageInfo {
        String code;
        String displayName;
        boolean rtl;

        LanguageInfo(boolean pRtl, String pCode, String pDisplayName) {
            code = pCode;
            displayName = pDisplayName;
            rtl = pRtl;
        }
    }

}

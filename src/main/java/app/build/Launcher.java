/*
 * Runs the data build from the command line: it loads each argument as a settings file, configures
 * the build, creates the resource writers on one shared list parser, gives each writer its source
 * layers, finishes them in a fixed order and writes the index tables. Afterwards it can pack the
 * output directory into one archive, writes the build files and copies the handset icon. A missing
 * first settings file, an unreadable settings file, a configuration error or, outside development
 * status, a missing icon ends the process with exit status 1.
 */
package app.build;

import java.io.File;

public class Launcher {

  static public void main(String[] args) {
    // The first argument must name an existing file; all arguments, including the first, are then
    // loaded in order.
    if (args.length < 1) {
      System.out.println("give settings filename as parameter. \"MrgDatatool tmp" + File.separator + "settings.dts\"");
      System.exit(1);
    }
    if (!TextUtils.fileExists(args[0])) {
      System.out.println("give settings filename as parameter. \"MrgDatatool tmp" + File.separator + "settings.dts\"");
      System.exit(1);
    }
    for (int i = 0; i < args.length; i++) {
      if (!BuildConfig.loadEnvironment(args[i])) {
        System.out.println("error reading settingsfile: " + args[i]);
        System.exit(1);
        return;
      }
    }
    if (!BuildConfig.configure()) {
      System.out.println("error processing settings");
      System.exit(1);
      return;
    }


    // Every writer gets the same parser as its parent, loaded with the engine's resource list.
    ListFileParser engine = new ListFileParser();
    engine.loadResourceList(BuildConfig.engineName);
    KeyWriter keyWriter = new KeyWriter(engine);
    TextDataWriter textDataWriter = new TextDataWriter(engine);
    FontWriter fontWriter = new FontWriter(engine);
    GfxExporter gfxExporter = new GfxExporter(engine);
    JadManifestWriter jadWriter = new JadManifestWriter(engine);
    BinaryDataGenerator binaryWriter = new BinaryDataGenerator(engine);
    SfxGenerator sfxWriter = new SfxGenerator(engine);
    MenuExporter menuExporter = new MenuExporter(engine);
    NetworkExporter netExporter = new NetworkExporter(engine);
    Game optionWriter = new Game(engine);

    // Compared ignoring case, so an application named like its engine is not added as a third,
    // duplicate source layer.
    boolean useAppliName = !(BuildConfig.appBaseName.equalsIgnoreCase(BuildConfig.engineName));

    // add all sources
    for (int i = 0; i < BuildConfig.langCodes.length; i++) {
      // Text and graphics sources are added per language index; the other writers below use index
      // 0 only.
      textDataWriter.addSource("emerge", i);
      textDataWriter.addSource(BuildConfig.engineName, i);
      if (useAppliName) {
        textDataWriter.addSource(BuildConfig.appBaseName, i);
      }
      gfxExporter.addSource("emerge", i);
      gfxExporter.addSource(BuildConfig.engineName, i);
      if (useAppliName) {
        gfxExporter.addSource(BuildConfig.appBaseName, i);
      }
    }
    // add default language 
    keyWriter.addSource("emerge", 0);
    keyWriter.addSource(BuildConfig.engineName, 0);
    if (useAppliName) {
      keyWriter.addSource(BuildConfig.appBaseName, 0);
    }
    fontWriter.addSource("emerge", 0);
    fontWriter.addSource(BuildConfig.engineName, 0);
    if (useAppliName) {
      fontWriter.addSource(BuildConfig.appBaseName, 0);
    }

    // With the DOJA parameter the manifest's base layer is "doja" in place of "emerge".
    if (BuildConfig.indexOfParam("DOJA") != -1) {
      jadWriter.addSource("doja", 0);
    } else {
      jadWriter.addSource("emerge", 0);
    }
    jadWriter.addSource(BuildConfig.engineName, 0);
    if (useAppliName) {
      jadWriter.addSource(BuildConfig.appBaseName, 0);
    }

    binaryWriter.addSource("emerge", 0);
    binaryWriter.addSource(BuildConfig.engineName, 0);
    if (useAppliName) {
      binaryWriter.addSource(BuildConfig.appBaseName, 0);
    }

    sfxWriter.addSource("emerge", 0);
    sfxWriter.addSource(BuildConfig.engineName, 0);
    if (useAppliName) {
      sfxWriter.addSource(BuildConfig.appBaseName, 0);
    }

    menuExporter.addSource("emerge", 0);
    menuExporter.addSource(BuildConfig.engineName, 0);
    if (useAppliName) {
      menuExporter.addSource(BuildConfig.appBaseName, 0);
    }

    netExporter.addSource("emerge", 0);
    netExporter.addSource(BuildConfig.engineName, 0);
    if (useAppliName) {
      netExporter.addSource(BuildConfig.appBaseName, 0);
    }

    optionWriter.addSource("emerge", 0);
    optionWriter.addSource(BuildConfig.engineName, 0);
    if (useAppliName) {
      optionWriter.addSource(BuildConfig.appBaseName, 0);
    }

    // fill them up!!
    keyWriter.finish();
    fontWriter.finish();
    textDataWriter.finish();
    gfxExporter.finish();
    jadWriter.finish();
    sfxWriter.finish();
    binaryWriter.finish();
    netExporter.finish();
    optionWriter.finish();
    menuExporter.finish();

    // Runs after every writer's finish call, so tables registered while finishing are included.
    IndexTables.writeTables();

    //-------------------------------------------------
    // packing
    //-------------------------------------------------    
    if (BuildConfig.indexOfParam("COMPRESS_DATAFILES") != -1) {
      // The file list is taken before the archive is created, so pak.pak is not among the files
      // deleted below.
      File[] elements = (new File("tmp", "finaljar")).listFiles();
      ArchiveWriter.writeArchive(new File(new File("tmp", "finaljar"), "pak.pak"), elements);
      for (int i = 0; i < elements.length; i++) {
        if (!elements[i].delete()) {
          System.out.println("cant delete " + elements[i]);
        }
      }
    }
    //-------------------------------------------------
    // build
    BuildConfig.writeBuildFiles();

    //-------------------------------------------------
    // icons

    String icon = BuildConfig.getParamValue("ICON");
    String iconDest = BuildConfig.getParamValue("ICON_DEST_FILENAME");
    // ICON_DEST_FILENAME is resolved inside tmp/finaljar, where the packed data files also go.
    iconDest = "tmp" + File.separator + "finaljar" + File.separator + iconDest;

    if (icon == null || icon.trim().equals("")) {
      System.out.println("ERROR:   ICON Setting not found for this handset!");
      System.exit(1);
    }

    // NOICON, in any case, selects i_noicon.png from the icons folder.
    if (icon.trim().toUpperCase().equals("NOICON")) {
      icon = "i_noicon.png";
    }


    String name = "data" + File.separator + "icons" + File.separator + icon;
    // A missing icon or a failed copy falls back to checking the same path under
    // BuildConfig.emergePath; that check only tests existence and copies nothing.
    if (!TextUtils.fileExists(name) || TextUtils.copyFileSafe(name, iconDest) == -1) {
      if (TextUtils.fileExists(TextUtils.replace("%EMERGEPATH%/" + name, "%EMERGEPATH%", BuildConfig.emergePath))) {
        // found below the emerge path, nothing to report
      } else {
        // Without STATUS_DEVELOPMENT a missing icon ends the build with exit status 1; with it
        // only a warning is printed.
        if (BuildConfig.getParamValue("STATUS_DEVELOPMENT") == null) {
          System.out.println("ERROR: ICON not found " + name);
          System.exit(1);
        } else {
          System.out.println("WARNING: ICON not found " + name);
        }
      }
    }

  }
}

/*
 * Command-line tool that copies material files stored in the database into the working directory.
 * main builds a downloader, whose constructor resets the selection and initializes GameDb. main
 * then optionally turns on a dry run and selects a requirement group or "all", a game and a
 * locale, in that order, before calling run. run either dumps every material that passes the
 * optional locale and game filters, or walks the requirements of the chosen group. For each
 * requirement it picks candidates, names the output file from a template and streams the file
 * content. The selection fields are shared state between the select methods and run.
 */
package app.gamedata;

import app.imageexport.TokenMap;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * MaterialDownloader, a support tool for the material database,
 * allows downloading materials from the database.
 * 
 *
 */
public class MaterialDownloader {	
	/**
	 * When true, the file names are still printed but no output file is opened or written.
	 */
	private boolean dryRun;
	public void setDryRun(boolean b) {
		dryRun = b;
	}
		
	// allow all requirements to be downloaded.
	public final static int ALL_REQUIREMENTS = Integer.MIN_VALUE;	
	
	private int requirementGroupId;
	private GameInfo game;
	private String locale;
	private String localeName; // e.g english
		
	/**
	 * Created fresh in run and cleared before each material's tokens are put.
	 */
	private TokenMap replacements;
	
	public boolean selectGame(String gameshortname) {
		// The short name is uppercased before the lookup; returns false when no game matches.
		game = GameInfo.findByShortName(gameshortname.toUpperCase());
		return (game != null);
	}

	private final boolean selectLocale(String name) {
		// "xx" in any case selects every locale without querying the database.
		if (name.equalsIgnoreCase("xx")) {
			locale = "XX";
			localeName = "all";
			return true;
		}
		name = name.toUpperCase();		
		DbConnection con = null;
		try {
			con = GameDb.getConnection();
			PreparedStatement st = con.connection.prepareStatement("select locale,name from mg_enum_locale where locale=?");
			st.setString(1, name);
			ResultSet rs = st.executeQuery();			
			if (rs.next()) {
				locale = rs.getString(1);
				localeName = rs.getString(2);
			}
			
			rs.close();
			st.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			// The finally block releases the connection on all paths, including the early return
			// false in the catch.
			if (con != null)
				con.release();
		}				

		return (locale != null);
	}
	
	public boolean selectRequirementGroup(String name) {
		if (name.equalsIgnoreCase("all")) {
			requirementGroupId = ALL_REQUIREMENTS;
			System.out.println("selected all material");
		}			
		else {			
			DbConnection con = null;
			try {
				con = GameDb.getConnection();
				PreparedStatement st = con.connection.prepareStatement("select id,name from mg_material_requirementgroup where name LIKE ?");
				// Wrapping the name in % makes this a substring match; when several groups match,
				// the first row returned wins.
				st.setString(1, "%" + name + "%");
				ResultSet rs = st.executeQuery();			
				if (rs.next()) {
					System.out.println("selected requirement group: " + rs.getString(2));
					requirementGroupId = rs.getInt(1);
				}
				
				rs.close();
				st.close();
				con.release();
			}
			catch (Exception e) {
				if (con != null)
					con.release();
				
				e.printStackTrace();
				return false;
			}			
		}
		
		// This relies on reset having set -1: if no group matches, the id stays -1 and the result
		// is false. "all" gives MIN_VALUE and so returns true.
		return (requirementGroupId != -1);
	}
	
	public void run() {
		// replacements exists only from here on, so downloadForRequirements must be reached
		// through run.
		replacements = new TokenMap();
		
		if (requirementGroupId == ALL_REQUIREMENTS) {
			downloadAllMaterials();
		}
		else { 
			// With no locale chosen, XX is selected, which makes anylocale true in
			// downloadForRequirements.
			if (locale == null)				
				selectLocale("xx");
			
			downloadForRequirements();			
		}
	}
	
	private void reset() {
		requirementGroupId = -1;
		game = null;
		locale = null;
		localeName = null;
		replacements = null;
		dryRun = false;
	}
			
	public MaterialDownloader() {
		reset();
		// GameDb is initialized here, before any select method asks it for a connection.
		GameDb.init();
	}	
	
	/**
	 * Returns the group names sorted by name; the list is empty when the query fails.
	 */
	public ArrayList listRequirementGroups() {
		ArrayList groupNames = new ArrayList();
				
		DbConnection con = null;
		try {
			con = GameDb.getConnection();
			Statement st = con.connection.createStatement();
			ResultSet rs = st.executeQuery("select name from mg_material_requirementgroup order by 1");
			
			while(rs.next()) {
				groupNames.add(rs.getString(1));
			}

			rs.close();
			st.close();
			con.release();
		}
		catch (Exception e) {
			if (con != null)
				con.release();
			
			e.printStackTrace();
		}
						
		return groupNames;
	}
	
	private final void downloadForRequirements() {		
		MaterialGroup group = null;
		
		// One connection serves the whole walk (group lookup, candidate search and file streams)
		// and is released at the end.
		DbConnection con = GameDb.getConnection();
		group = MaterialGroup.findById(con, requirementGroupId);
	
		if (group != null) {			
			// report
			System.out.print("\t");
			if (game != null)
				System.out.print("game " + game.name);
			
			if (locale != null)
				System.out.print(" locale " + localeName);
			
			System.out.println("\n");
			
			int gameid = -1;
			
			// The preferred locale used for ordering: "DE" stays "DE", while XX or no locale
			// becomes "EN".
			String loc = (locale == null ? "XX" : locale);
			if (loc.equals("XX"))
				loc = "EN";
			
			// True only when locale is XX; a null locale counts as false.
			boolean anylocale = locale != null ? locale.equals("XX") : false;

			if (game != null)
				gameid = game.gameId;
			
			ArrayList requirements = group.listRequirements(con);
			
			for (int i=0; i<requirements.size(); i++) {				
				MaterialRequirement req = (MaterialRequirement) requirements.get(i);
				System.out.print("* requirement: " + req.getName());
				
				ArrayList candidates = req.findMaterials(con, gameid, locale);
				
				if (candidates.size() == 0) {
					System.out.println(", missing!");
				}
				else {					
					if (anylocale)
						System.out.println(", found " + candidates.size() + " candidate(s), preferred listed first");
					else
						System.out.println(", found " + candidates.size() + " candidate(s)");
										
					if (candidates.size() > 0) {
						// Only a value above -1 sets a limit; -1 means take every candidate.
						int limit = req.getAmount();
						
						if (limit > -1) {
							// Fewer candidates than the limit only prints a warning; all of them
							// are still written, because amount is clamped below.
							if (candidates.size() < limit) {
								System.out.println("\trequired amount not matched!");
							}
							
							else if (candidates.size() > limit) {
								MaterialRecord preferred = null;
								// look for preferred in the preferred locale
								for (int j=0; j<candidates.size(); j++) {
									MaterialRecord candidate =  (MaterialRecord) candidates.get(j);
								
									if (candidate.locale.equalsIgnoreCase(loc)) {
										preferred = candidate;
										break;
									}					
								}
								
								if (preferred == null) {
									// This fallback loop has no break, so the last EN candidate
									// wins, while the loop above takes the first candidate in loc.
									for (int j=0; j<candidates.size(); j++) {
										MaterialRecord candidate =  (MaterialRecord) candidates.get(j);									
										if (candidate.locale.equalsIgnoreCase("EN"))
											preferred = candidate;
									}
								}
								
								if (preferred == null) {
									// no localized or english preferred
								}
								else {// put it first..
									MaterialRecord first =  (MaterialRecord) candidates.get(0);
									
									int index = candidates.indexOf(preferred);
									// This is a swap, so the order of the other candidates is
									// unchanged. If preferred is already first, both sets write index 0.
									candidates.set(0, preferred); // swap preferred with the first
									candidates.set(index, first);
								}								
							}
						}
						
						// -1 -> ALL, take ALL possible..
						int amount = (limit > -1 ? limit : candidates.size());
						if (anylocale)
							amount = candidates.size();
					
						if (amount > candidates.size())
							amount = candidates.size();
						
						
						int nextSortVal = req.getMinSortVal();
									
						// Starts the sequence at the candidates' lowest sortVal when that is above
						// the requirement's minimum. With minimum 1 and sortVals 3, 4, 7, the
						// sequence starts at 3.
						if (req.hasMinSortVal()) {							
							// fetch the lowest sortval, if present, that's start from that..
							int lowest = Integer.MAX_VALUE;
							for (int y=0; y<candidates.size(); y++) {
								MaterialRecord r = (MaterialRecord) candidates.get(y);
								
								if (r.sortVal < lowest)
									lowest = r.sortVal;
							}
							
							if (lowest > nextSortVal)
								nextSortVal = lowest;
						}
												
						for (int j=0; j<amount; j++) {
							MaterialRecord material =  (MaterialRecord) candidates.get(j);
														
							// Continuing that example with amount 3: the picks are 3 and 4, then 5
							// is looked for and not found, so the third pick is the candidate at
							// position 2.
							if (req.hasMinSortVal()) {
								for (int y=0; y<candidates.size(); y++) {
									MaterialRecord r = (MaterialRecord) candidates.get(y);
								
									// The first record with the wanted sortVal replaces the
									// positional one. nextSortVal still advances when nothing matches.
									if (r.sortVal == nextSortVal) {										
										material = r;
										break;
									}
								}							

								nextSortVal++; // takes next one..
							}

							System.out.println("\tmaterial: " + material.fileName);
							String fileName = material.fileName;
							
							// build the file name from the requirement's template
							if (req.hasFileNameTemplate()) {									
								// The game tokens are filled only when a game is selected. The result
								// gets '.' plus the file format's extension appended.
								replacements.clear();
								
								replacements.put("REQUIREMENT_GROUP", group.getName());
								if (game != null) {
									replacements.put("GAMESHORTNAME", game.shortName);
									replacements.put("GAMEBASENAME", game.baseName);
								}
								
								// The PLATFORM token is set only when the material has a platform.
								if (material.platform != null)
									replacements.put("PLATFORM", material.platform.platformCode);
								
								replacements.put("LOCALE", material.locale.toUpperCase());
								replacements.put("SORTVAL", String.valueOf(material.sortVal));						
								replacements.put("XRES",String.valueOf(material.xRes));
								replacements.put("YRES",String.valueOf(material.yRes));						
								replacements.put("TYPECODE", material.type.shortCode);																							
								
								String baseName = replacements.substitute(req.getFileNameTemplate());									
								// The template result gets a dot and the extension of the material
								// type's file format, for example base "logo" with extension "png"
								// becomes "logo.png".
								fileName = baseName + '.'
														     + material.type.fileFormat.extension;																										
							}
							
							// A failure on one file is printed and the loop goes on with the next
							// material.
							try {										
								System.out.println("\twrite " + fileName);
								
								if (!dryRun) {
									FileOutputStream os = new FileOutputStream(fileName);
									InputStream in = material.openFileStream(con);

									byte[] buf = new byte[4096];
									int len = -1;
									// read returns -1 at end of stream; 0 would keep the loop
									// going.
									while((len = in.read(buf)) > -1) {
										os.write(buf, 0, len);
									}
									os.close();
								}					
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}												
						System.out.println("");
					}
				}		
			}	
		}		
		
		if (con != null)
			con.release();
	}
	
	/**
	 * The filter starts with WHERE 1 so that each optional condition can begin with " and". The
	 * locale filter also admits rows whose locale is XX. Then, for each id, one query reads the
	 * metadata and another reads the file content. All of them reuse one Statement.
	 */
	private final void downloadAllMaterials() {
		StringBuffer qb = new StringBuffer();
		qb.append("SELECT id FROM mg_material WHERE 1  ");		   
			
		if (locale != null){
			qb.append(" and (locale='");
			qb.append(locale.toUpperCase());
			qb.append("' or locale='XX')");
		}
		
		if (game != null){
			qb.append(" and gameid='");
			qb.append(game.gameId).append("' ");
		}
		
		DbConnection con = null;
		try {
			con = GameDb.getConnection();
			Statement st = con.connection.createStatement();
			ResultSet rs = st.executeQuery(qb.toString());
		
			// Retrieve all material ids.
			ArrayList materials = new ArrayList();
			while (rs.next()){
				materials.add(new Integer(rs.getInt(1)));
			}
			rs.close();
			// Prints the number of ids selected before any file is fetched.
			System.out.println("downloading " + materials.size() + " files.");
			
			final int size = materials.size();
			// Iterate over all materials and their material files and output to file.
			for (int i = 0; i < size; i++)
			{
				// Retrieve material info.
				int matId = ((Integer)materials.get(i)).intValue();
				qb.delete(0, qb.length());
				qb.append("SELECT ");
				qb.append("b.shortname, c.shortcode, a.locale, a.sortval,a.xres,a.yres,d.extension,e.platformcode,a.platformid,a.filename");
				qb.append(" FROM ");
				qb.append("mg_material as a, mg_games as b, mg_material_type as c, mg_material_fileformat as d, mg_platforms as e");
				qb.append(" WHERE ");
				qb.append("a.gameid=b.gameid and c.id=a.typeid and c.fileformat=d.id and ");
				qb.append("if(a.platformid!=NULL,e.platformid=a.platformid,1) and a.id="); 
				qb.append(matId);
		
				rs = st.executeQuery(qb.toString());
				if (rs.next()){
					// Retrieve material file.
					StringBuffer fileName = new StringBuffer();
					// The output file is named after the stored file name, relative to the working
					// directory.
					fileName.append(rs.getString(10));
					
					// The counter i starts at 0, so the first file shows [0/size].
					System.out.print("get " + fileName.toString() + "\t [" + i + '/' + size + "] ");
					qb.delete(0, qb.length());
					qb.append("SELECT file FROM mg_materialfile WHERE materialid="); 
					qb.append(matId);
					rs.close();
				
					rs = st.executeQuery(qb.toString());
					if (rs.next()){
						if (!dryRun) {
							InputStream in = rs.getBinaryStream(1);

	            			FileOutputStream fos = new FileOutputStream(fileName.toString());
	            			byte[] buf = new byte[8192];
	            			int len = -1;
	            			while((len=in.read(buf)) > -1){
	            				fos.write(buf, 0, len);
	            			}
	            			fos.close();
	            			in.close();
	            		}
            			System.out.println("OK");
					}else {
						System.out.println("FAIL!");
					}
				}else
					System.out.println(qb.toString());
				rs.close();
			}
		
			st.close();
			con.release();
		} catch (Exception e) {
			if (con != null)
				con.release();
			
			e.printStackTrace();
		} 

	}	
	
	public static void main(String[] args) {
		
		if (args.length < 1) {
			System.out.println("Usage:\n "); 
			System.out.println("\trequirementgroupname gameshortname [locale] [platform]\n\t filter download\n");
			System.out.println("\tall [game] [locale]\n\t  download all material\n");
			System.out.println("\tgroups\n\t  list requirement groups");
		}
		else {
			
			MaterialDownloader downloader = new MaterialDownloader();

			// A leading "test" turns on a dry run and is removed, so the remaining arguments are
			// parsed as usual.
			if (args[0].equalsIgnoreCase("test")) {
				downloader.setDryRun(true);
				String[] remainingArgs = new String[args.length-1];
				System.arraycopy(args, 1, remainingArgs, 0, remainingArgs.length);
				args = remainingArgs;
			}
			

			if (args[0].equalsIgnoreCase("groups")) {
				ArrayList groupNames = downloader.listRequirementGroups();
				
				for (int i=0; i<groupNames.size(); i++) {
					System.out.println(groupNames.get(i));
				}
				// Exits right after listing, so no selection or download happens.
				System.exit(0);
			}
			
			// Argument order is fixed: group, then game in args[1], then locale in args[2]. Errors
			// print a message and exit with status 0.
			if (downloader.selectRequirementGroup(args[0])){								
				if (args.length > 1) {																		
					if (!downloader.selectGame(args[1])) {
						System.out.println("[ERROR] no game with shortname " + args[1]);
						System.exit(0);
					}
				}
				
				if (args.length > 2) {
					if (!downloader.selectLocale(args[2])) {
						System.out.println("[ERROR] no such locale " + args[2]);
						System.exit(0);
					}
				}
							
				downloader.run();
			}
			else 
				System.out.println("requirement group " + args[0] + " not found!");
		}
	}	
}

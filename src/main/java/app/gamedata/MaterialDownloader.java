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
	 * When true, file names are printed but nothing is written. reset() clears it, so set it after
	 * construction.
	 */
	private boolean dryRun;
	public void setDryRun(boolean b) {
		dryRun = b;
	}
		
	// allow all requirements to be downloaded.
	public final static int ALL_REQUIREMENTS = Integer.MIN_VALUE;	
	
	/**
	 * -1 after reset. ALL_REQUIREMENTS routes run() to downloadAllMaterials.
	 */
	private int requirementGroupId;
	private GameInfo game;
	private String locale;
	private String localeName; // e.g english
		
	private TokenMap replacements;
	
	/**
	 * Short names are looked up in upper case.
	 */
	public boolean selectGame(String gameshortname) {
		game = GameInfo.findByShortName(gameshortname.toUpperCase());
		return (game != null);
	}

	/**
	 * "xx" in any case skips the database and selects the pseudo-locale XX ("all"). Otherwise, if
	 * no row matches, locale keeps its earlier value and the return value reflects that value.
	 */
	private final boolean selectLocale(String name) {
		if (name.equalsIgnoreCase("xx")) {
			locale = "XX";
			localeName = "all";
			return true;
		}
		name = name.toUpperCase();		
		DbConnection com = null;
		try {
			com = GameDb.getConnection();
			PreparedStatement st = com.connection.prepareStatement("select locale,name from mg_enum_locale where locale=?");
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
			if (com != null)
				com.release();
		}				

		return (locale != null);
	}
	
	/**
	 * The name matches as a substring, and the first row wins. A % or _ inside the name acts as a
	 * wildcard.
	 */
	public boolean selectRequirementGroup(String name) {
		if (name.equalsIgnoreCase("all")) {
			requirementGroupId = ALL_REQUIREMENTS;
			System.out.println("selected all material");
		}			
		else {			
			DbConnection com = null;
			try {
				com = GameDb.getConnection();
				PreparedStatement st = com.connection.prepareStatement("select id,name from mg_material_requirementgroup where name LIKE ?");
				st.setString(1, new StringBuffer("%").append(name).append("%").toString());
				ResultSet rs = st.executeQuery();			
				if (rs.next()) {
					System.out.println(new StringBuffer("selected requirement group: ").append(rs.getString(2)).toString());
					requirementGroupId = rs.getInt(1);
				}
				
				rs.close();
				st.close();
				com.release();
			}
			catch (Exception e) {
				if (com != null)
					com.release();
				
				e.printStackTrace();
				return false;
			}			
		}
		
		return (requirementGroupId != -1);
	}
	
	/**
	 * A new TokenMap is created on each run. Without the "all" group and with no locale set, the
	 * locale defaults to XX, meaning any locale.
	 */
	public void run() {
		replacements = new TokenMap();
		
		if (requirementGroupId == ALL_REQUIREMENTS) {
			downloadAllMaterials();
		}
		else { 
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
		GameDb.init();
	}	
	
	public ArrayList listRequirementGroups() {
		ArrayList ng = new ArrayList();
				
		DbConnection con = null;
		try {
			con = GameDb.getConnection();
			Statement st = con.connection.createStatement();
			ResultSet rs = st.executeQuery("select name from mg_material_requirementgroup order by 1");
			
			while(rs.next()) {
				ng.add(rs.getString(1));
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
						
		return ng;
	}
	
	/**
	 * One connection is shared by every group, requirement and file stream, and it is released
	 * once at the end.
	 */
	private final void downloadForRequirements() {		
		MaterialGroup mg = null;
		
		DbConnection con = GameDb.getConnection();
		mg = MaterialGroup.findById(con, requirementGroupId);
	
		if (mg != null) {			
			// report
			System.out.print("\t");
			if (game != null)
				System.out.print(new StringBuffer("game ").append(game.name).toString());
			
			if (locale != null)
				System.out.print(new StringBuffer(" locale ").append(localeName).toString());
			
			System.out.println("\n");
			
			int gameid = -1;
			String locname = null;
			
			// Preferred locale used for reordering. With none or XX, EN is preferred.
			String loc = (locale == null ? "XX" : locale);
			if (loc.equals("XX"))
				loc = "EN";
			
			// True only when locale is explicitly XX; run() sets XX when no locale was given.
			boolean anylocale = locale != null ? locale.equals("XX") : false;

			if (game != null)
				gameid = game.gameId;
			
			ArrayList reqs = mg.listRequirements(con);
			
			for (int i=0; i<reqs.size(); i++) {				
				MaterialRequirement req = (MaterialRequirement) reqs.get(i);
				System.out.print(new StringBuffer("* requirement: ").append(req.getName()).toString());
				
				ArrayList resl = req.findMaterials(con, gameid, locale);
				
				if (resl.size() == 0) {
					System.out.println(", missing!");
				}
				else {					
					if (anylocale)
						System.out.println(new StringBuffer(", found ").append(resl.size()).append(" candidate(s), preferred listed first").toString());
					else
						System.out.println(new StringBuffer(", found ").append(resl.size()).append(" candidate(s)").toString());
										
					if (resl.size() > 0) {
						int limit = req.getAmount();
						
						if (limit > -1) {
							if (resl.size() < limit) {
								// This is only a warning; whatever was found is still written.
								System.out.println("\trequired amount not matched!");
							}
							
							else if (resl.size() > limit) {
								// Reordering happens only when there are more candidates than
								// needed, so the preferred one lands inside the first limit slots.
								MaterialRecord pm = null;
								// look for material in the preferred locale
								for (int j=0; j<resl.size(); j++) {
									MaterialRecord pmm =  (MaterialRecord) resl.get(j);
								
									if (pmm.locale.equalsIgnoreCase(loc)) {
										pm = pmm;
										break;
									}					
								}
								
								if (pm == null) {
									// With no break, the last EN candidate is the one chosen.
									for (int j=0; j<resl.size(); j++) {
										MaterialRecord pmm =  (MaterialRecord) resl.get(j);									
										if (pmm.locale.equalsIgnoreCase("EN"))
											pm = pmm;
									}
								}
								
								if (pm == null) {
									// no localized or english material
								}
								else {// put it first..
									MaterialRecord pmm =  (MaterialRecord) resl.get(0);
									
									int index = resl.indexOf(pm);
									// This is a swap, so the order of the other candidates is
									// unchanged. If pm is already first, both sets write index 0.
									resl.set(0, pm); // swap pm with the first
									resl.set(index, pmm);
								}								
							}
						}
						
						// -1 -> ALL, take ALL possible..
						int amount = (limit > -1 ? limit : resl.size());
						// Any-locale mode writes every candidate regardless of the limit.
						if (anylocale)
							amount = resl.size();
					
						if (amount > resl.size())
							amount = resl.size();
						
						
						// The start value is the larger of the minimum and the lowest sortVal
						// found. For example, a minimum of 1 with sortVals 3, 4, 5 starts at 3 and
						// picks 3, 4, 5 in turn.
						int asv = req.getMinSortVal();
									
						if (req.hasMinSortVal()) {							
							// fetch the lowest sortval, if present, that's start from that..
							int lowest = Integer.MAX_VALUE;
							for (int y=0; y<resl.size(); y++) {
								MaterialRecord r = (MaterialRecord) resl.get(y);
								
								if (r.sortVal < lowest)
									lowest = r.sortVal;
							}
							
							if (lowest > asv)
								asv = lowest;
						}
												
						for (int j=0; j<amount; j++) {
							MaterialRecord pm =  (MaterialRecord) resl.get(j);
														
							if (req.hasMinSortVal()) {
								for (int y=0; y<resl.size(); y++) {
									MaterialRecord r = (MaterialRecord) resl.get(y);
								
									// The first record with the wanted sortVal replaces the
									// positional one. asv still advances when nothing matches.
									if (r.sortVal == asv) {										
										pm = r;
										break;
									}
								}							

								asv++; // takes next one..
							}

							System.out.println(new StringBuffer("\tmaterial: ").append(pm.fileName).toString());
							String fileName = pm.fileName;
							
							// build the file name from the requirement's template
							if (req.hasFileNameTemplate()) {									
								// The game tokens are filled only when a game is selected. The result
								// gets '.' plus the file format's extension appended.
								replacements.clear();
								
								replacements.put("REQUIREMENT_GROUP", mg.getName());
								if (game != null) {
									replacements.put("GAMESHORTNAME", game.shortName);
									replacements.put("GAMEBASENAME", game.baseName);
								}
								
								if (pm.platform != null)
									replacements.put("PLATFORM", pm.platform.platformCode);
								
								replacements.put("LOCALE", pm.locale.toUpperCase());
								replacements.put("SORTVAL", String.valueOf(pm.sortVal));						
								replacements.put("XRES",String.valueOf(pm.xRes));
								replacements.put("YRES",String.valueOf(pm.yRes));						
								replacements.put("TYPECODE", pm.type.shortCode);																							
								
								String em = replacements.substitute(req.getFileNameTemplate());									
								fileName = new StringBuffer().append(em).append('.')
														     .append(pm.type.fileFormat.extension)
														     .toString();																										
							}
							
							try {										
								System.out.println(new StringBuffer("\twrite ").append(fileName).toString());
								
								if (!dryRun) {
									FileOutputStream os = new FileOutputStream(fileName);
									InputStream in = pm.openFileStream(con);

									// Copies in 4096-byte chunks until read returns -1.
									byte[] buf = new byte[4096];
									int len = -1;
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
	
	private final void downloadAllMaterials() {
		StringBuffer qb = new StringBuffer();
		// "WHERE 1" lets every optional filter start with "and". The locale filter keeps that
		// locale plus XX rows.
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
			// The ids are read into memory first because st is reused: each new executeQuery on it
			// closes the previous ResultSet.
			while (rs.next()){
				materials.add(new Integer(rs.getInt(1)));
			}
			rs.close();
			System.out.println(new StringBuffer("downloading ").append(materials.size()).append(" files.").toString());
			
			final int size = materials.size();
			// Iterate over all materials and their material files and output to file.
			for (int i = 0; i < size; i++)
			{
				// Retrieve material info.
				int matId = ((Integer)materials.get(i)).intValue();
				// qb is emptied and reused for each per-material query.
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
					// The stored file name is used as the output path, relative to the working
					// directory.
					fileName.append(rs.getString(10));
					
					// The counter is zero-based, so the first of five files prints [0/5].
					System.out.print(new StringBuffer("get ").append(fileName.toString()).append("\t [").append(i).append('/').append(size).append("] ").toString());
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
			
			MaterialDownloader dl = new MaterialDownloader();

			// A leading "test" argument turns on dry run and is stripped, so the remaining
			// arguments shift left.
			if (args[0].equalsIgnoreCase("test")) {
				dl.setDryRun(true);
				String[] targs = new String[args.length-1];
				System.arraycopy(args, 1, targs, 0, targs.length);
				args = targs;
			}
			

			// Lists groups and exits without selecting anything.
			if (args[0].equalsIgnoreCase("groups")) {
				ArrayList ng = dl.listRequirementGroups();
				
				for (int i=0; i<ng.size(); i++) {
					System.out.println(ng.get(i));
				}
				System.exit(0);
			}
			
			// Arguments are read as group, then game, then locale. The game and locale are
			// selected only after the group succeeds.
			if (dl.selectRequirementGroup(args[0])){								
				if (args.length > 1) {																		
					if (!dl.selectGame(args[1])) {
						System.out.println(new StringBuffer("[ERROR] no game with shortname ").append(args[1]).toString());
						System.exit(0);
					}
				}
				
				if (args.length > 2) {
					if (!dl.selectLocale(args[2])) {
						System.out.println(new StringBuffer("[ERROR] no such locale ").append(args[2]).toString());
						System.exit(0);
					}
				}
							
				dl.run();
			}
			else 
				System.out.println(new StringBuffer("requirement group ").append(args[0]).append(" not found!").toString());
		}
	}	
}

/*
 * Turns MENU and MENUELEMENT entries from the resource sections into numeric #defines and three
 * short index tables for the menu runtime. writeContent walks every section and calls matchesType,
 * which sets elementKind so the following branch sends the entry to writeMenu or writeElement.
 * Those number entries in visit order and keep their value strings. writeDefines parses the
 * strings into three tables: flat per-menu records, the record start positions, and four ints per
 * element. It hands them to IndexTables and adds build parameters for optional features it finds;
 * the tables reach output only through a later IndexTables.writeTables call.
 */
package app.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class MenuExporter extends ResourceWriter{
	public int elementKind; //-1 none, 1 menu, 2 menu element

	//menus
	public String menuNames[];
	public String elementNames[];
	public String menuValues[];

	//elements
	public String elementValues[];
	public int menuCount;
	public int elementCount;

	//element/menu constants
	public final static int EV_ACTIVE=	0;
	public final static int EV_INACTIVE=1;
	public final static int EV_HIDE=2;

	public final static int EA_SUBMENU=			1;
	public final static int EA_RUNKOACTION=		2;
	public final static int EA_GAMEACTION=		3;
	public final static int EA_CHANGEOPTION=	4;
	public final static int EA_SLIDEROPTION=	5;
	public final static int EA_MULTIOPTION=		6;
	public final static int EA_SUBMENU_CUSTOM=	7;

	public final static int MT_BASICMENU=0;
	public final static int MT_TEXTBOX=1;
	public final static int MT_GAMEMENU=2;
	public final static int MT_NAMEENTRY=3;
	public final static int MT_MESSAGEBOX=4;

	public final static int TB_TEXT=			1;
	public final static int TB_FETCH_RUNKO=		2;
	public final static int TB_FETCH_GAME=		3;
	public final static int NO_CONFIRMATION=	0;
	public final static int CONFIRMATION=		1;

	public MenuExporter(ResourceWriter source){
		super(source);
		initFields();
	}

	public String getExtension(){
		return "menu";
	}

	/**
	 * writeContent relies on a side effect: elementKind is set for the entry just tested, or reset
	 * to -1 when the kind is neither name, so it must be read before the next call. Matching
	 * ignores case and surrounding spaces.
	 */
	public boolean matchesType(String kind){
		kind = kind.toUpperCase().trim();
		if (kind.equals("MENU")) {
			elementKind= 1;
			return true;
		}else if (kind.equals("MENUELEMENT")) {
			elementKind= 2;
			return true;
		}
		elementKind= -1;
		return false;
	}

	public void writeMenu(KeyValue menu,PrintStream out) throws Exception{
		// A menu's number is its position in visit order, starting at 0, and is also its index in
		// menuIndexTable. Past the 1000 slots set up by initFields the store throws, and
		// writeContent's catch reports it.
		PropertyWriter.writeDefine(out,menu.key,""+menuCount);
		menuNames[menuCount]=menu.key;
		menuValues[menuCount]=menu.values[0];
		menuCount++;
	}

	public void writeElement(KeyValue element,PrintStream out) throws Exception{
		PropertyWriter.writeDefine(out,element.key,""+elementCount);
		elementNames[elementCount]=element.key;
		elementValues[elementCount]=element.values[0];
		elementCount++;
	}

	/**
	 * Resolves a token as a decimal literal, else through PropertyWriter.getIntDefine, else -1; a
	 * literal "-1" and an unresolvable name therefore give the same result.
	 */
	public int parseNumber(String no){
		try{
			return Integer.parseInt(no);
		}catch(Exception e){
			try{
				return PropertyWriter.getIntDefine(no);
			}catch(Exception e2){
			}
		}
		return -1;
	}

	public void writeDefines(PrintStream out) throws Exception{
		//write constants
		PropertyWriter.writeDefine(out,"RM_EV_ACTIVE",""+EV_ACTIVE);
		PropertyWriter.writeDefine(out,"RM_EV_INACTIVE",""+EV_INACTIVE);
		PropertyWriter.writeDefine(out,"RM_EV_HIDE",""+EV_HIDE);

		PropertyWriter.writeDefine(out,"RM_EA_SUBMENU",""+EA_SUBMENU);
		PropertyWriter.writeDefine(out,"RM_EA_RUNKOACTION",""+EA_RUNKOACTION);
		PropertyWriter.writeDefine(out,"RM_EA_GAMEACTION",""+EA_GAMEACTION);
		PropertyWriter.writeDefine(out,"RM_EA_CHANGEOPTION",""+EA_CHANGEOPTION);
		PropertyWriter.writeDefine(out,"RM_EA_SLIDEROPTION",""+EA_SLIDEROPTION);
		PropertyWriter.writeDefine(out,"RM_EA_MULTIOPTION",""+EA_MULTIOPTION);
		PropertyWriter.writeDefine(out,"RM_EA_SUBMENU_CUSTOM",""+EA_SUBMENU_CUSTOM);

		PropertyWriter.writeDefine(out,"RM_MT_BASICMENU",""+MT_BASICMENU);
		PropertyWriter.writeDefine(out,"RM_MT_TEXTBOX",""+MT_TEXTBOX);
		PropertyWriter.writeDefine(out,"RM_MT_GAMEMENU",""+MT_GAMEMENU);
		PropertyWriter.writeDefine(out,"RM_MT_NAMEENTRY",""+MT_NAMEENTRY);
		PropertyWriter.writeDefine(out,"RM_MT_MESSAGEBOX",""+MT_MESSAGEBOX);

		PropertyWriter.writeDefine(out,"TB_TEXT",""+TB_TEXT);
		PropertyWriter.writeDefine(out,"TB_FETCH_RUNKO",""+TB_FETCH_RUNKO);
		PropertyWriter.writeDefine(out,"TB_FETCH_GAME",""+TB_FETCH_GAME);
		PropertyWriter.writeDefine(out,"RM_NO_CONFIRMATION",""+NO_CONFIRMATION);
		PropertyWriter.writeDefine(out,"RM_CONFIRMATION",""+CONFIRMATION);

		// Both counts come from the writeMenu and writeElement calls made earlier, so this method
		// must run after all entries have been visited.
		PropertyWriter.writeDefine(out,"RM_MAX_ELEMENTS",""+elementCount);
		PropertyWriter.writeDefine(out,"RM_MAX_MENUS",""+menuCount);

		if (BuildConfig.indexOfParam("VOLUMECONTROL")!=-1 && BuildConfig.indexOfParam("DISABLE_SLIDEROPTION")==-1){
		    //slideroption is needed as Volumecontrol component needs it
		    PropertyWriter.writeDefine(out,"RM_SLIDEROPTION","");
		    PropertyWriter.writeDefine(out,"RM_SIDESCROLLARROWS","");
		} else if (BuildConfig.indexOfParam("RM_SLIDEROPTION")!=-1) {
			//if SLIDEROPTION is listed, include sidescrollarrows
			PropertyWriter.writeDefine(out,"RM_SIDESCROLLARROWS","");
		}
		if (BuildConfig.multiLang && BuildConfig.indexOfParam("RM_MULTIOPTION")==-1){
		    PropertyWriter.writeDefine(out,"RM_MULTIOPTION","");
		}
		//check if [elementCount..] array contains EA_SUBMENU_CUSTOM
		int [] elementTable=new int[elementCount*4];
		boolean containsExAction=false;
		for (int i=0;i<elementCount;i++){
			StringTokenizer t=new StringTokenizer(elementValues[i]);
			int a0=parseNumber(t.nextToken());
			int a1=parseNumber(t.nextToken());
			int a2=parseNumber(t.nextToken());
			int a3=parseNumber(t.nextToken());
			if (a0==EA_SUBMENU_CUSTOM){
				containsExAction=true;
			}
			elementTable[i*4]=a0;
			elementTable[i*4+1]=a1;
			elementTable[i*4+2]=a2;
			elementTable[i*4+3]=a3;
		}
		if (containsExAction){
			BuildConfig.addParam("ENABLE_RM_EA_SUBMENU_CUSTOM",null);
		}

		//fill up indextables
		int [] menuTable=new int[20000];
		// menuIndexTable[i] holds the offset of menu i's record in menuTable. Each record starts
		// with the menu type and its first argument, and the rest depends on the type. Types
		// outside the five listed keep just those two slots.
		int [] menuIndexTable=new int[menuCount];
        int menuTableSize=0;
		boolean containsGameMenu=false;
		boolean containsMessageBoxMenu=false;
		for (int i=0;i<menuCount;i++){
			menuIndexTable[i]=menuTableSize;
			StringTokenizer t=new StringTokenizer(menuValues[i]);
			int menuType=parseNumber(t.nextToken());
			int menuArg0=parseNumber(t.nextToken());

			menuTable[menuTableSize++]=menuType;
			menuTable[menuTableSize++]=menuArg0;

			switch (menuType){
			case MT_BASICMENU:{
					// Basic menu record: a count slot reserved at elmPos, then the element indices
					// that parsed to something other than -1, then menuElementStart padding
					// entries of -1. The count slot is finally set to padding plus elements. For
					// the value "0 5 2 3 4" the record is 0, 5, 4, 3, 4, -1, -1.
					int menuElementStart=parseNumber(t.nextToken());
					//count tokens added
					int countElements=0;
					int elmPos=menuTableSize;
					menuTableSize++;
					while (t.hasMoreTokens()){
						int elmIndex=parseNumber(t.nextToken());
						if (elmIndex!=-1){
							menuTable[menuTableSize++]=elmIndex;
							countElements++;
						}
					}
					for (int j=0;j<menuElementStart;j++){
						menuTable[menuTableSize++]=-1;
					}
					menuTable[elmPos]=menuElementStart+countElements;
				}
				break;
			case MT_TEXTBOX:
			// Text and message boxes store two more numbers, and message boxes two after those; a
			// missing token throws out of writeDefines.
			case MT_MESSAGEBOX:{
					int textOrRunkoTableStart=parseNumber(t.nextToken());
					int confirmationDlg=parseNumber(t.nextToken());
					menuTable[menuTableSize++]=textOrRunkoTableStart;
					menuTable[menuTableSize++]=confirmationDlg;
					if (menuType==MT_MESSAGEBOX){
						containsMessageBoxMenu=true;
						menuTable[menuTableSize++]=parseNumber(t.nextToken());
						menuTable[menuTableSize++]=parseNumber(t.nextToken());
					}
				}
				break;
			case MT_GAMEMENU:
				containsGameMenu=true;
				break;
			case MT_NAMEENTRY:{
					//check if one of fetch game/runko fetch present
					int textOrRunkoTableStart=parseNumber(t.nextToken());
					int confirmationDlg=parseNumber(t.nextToken());
					int fetchCmd=parseNumber(t.nextToken());
					menuTable[menuTableSize++]=textOrRunkoTableStart;
					menuTable[menuTableSize++]=confirmationDlg;
					menuTable[menuTableSize++]=fetchCmd;
				}
				break;
			}
		}
		if (containsGameMenu){
			BuildConfig.addParam("RM_GAME_MENUS",null);
		}
		if (containsMessageBoxMenu){
			BuildConfig.addParam("RM_ENABLE_MESSAGEBOX",null);
		}
		// menuTable is a 20000-entry scratch array, and addTable copies only the menuTableSize
		// entries used. All three tables are typed as shorts, so each value keeps only its low 16
		// bits when written to the binary file.
		IndexTables.addTable("RM_MENUTABLE",IndexTables.TYPE_SHORT,menuTable,menuTableSize);
		IndexTables.addTable("RM_MENUINDEXTABLE",IndexTables.TYPE_SHORT,menuIndexTable,menuCount);
		IndexTables.addTable("RM_ELEMENTTABLE",IndexTables.TYPE_SHORT,elementTable,elementCount*4);
	}

	/**
	 * Writes all found menus and menu elements to the menu include file
	 * 1. finds all menu/menuelement entries
	 * 2. writes menu/element name, values to menufile
	 */
	public void writeContent(){
		// Unless RM_MENU or MODULE_STDMENU is a build parameter, no include file is written and
		// nothing is added to IndexTables.
		if  ((BuildConfig.indexOfParam("RM_MENU")==-1) && BuildConfig.indexOfParam("MODULE_STDMENU")==-1){
			return; //no usage of menudatas
		}
		try{
			String propFilename="tmp"+File.separator+"menu_include.javai";
			PrintStream propOut;
			BuildConfig.includes.add("menu_include.javai");
			propOut = new PrintStream(new FileOutputStream(new File(propFilename)));
			// Numbering follows the order of sections.keySet() and then each section's key list.
			Object keys[] = sections.keySet().toArray();
			//loop through all usings
			for (int i=0;i<keys.length;i++){
				String name=(String)keys[i];
				ArrayList sectionKeys=(ArrayList)sections.get(name);
				for (int j=0;j<sectionKeys.size();j++){
					//find key and properties defined in object
					KeyValue item=KeyValue.findByKey(entries, (String)sectionKeys.get(j));
					// see if we need to write this key/value pair as a menu or item
					if (matchesType(item.category)){
						// A menu or element with no first value stops the build with exit status
						// 1; other failures in this method are only printed.
						if (item.values[0]==null){
							System.out.println("ERROR: value for "+item.category+" "+item.key+" not found!");
							System.exit(1);
						}
						if (elementKind==1){
							writeMenu(item,propOut);
						}else if (elementKind==2){
							writeElement(item,propOut);
						}
					}
				}
			}

			writeDefines(propOut);
			propOut.close();
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("Exception writing menudatas");
		}
	}

	//---- initialize fields -----
	private final void initFields(){
		elementKind=-1;
		menuNames= new String[1000];
		elementNames=new String[10000];
		menuValues=new String[1000];
		elementValues=new String[10000];
		menuCount=0;
		elementCount=0;
	}

}

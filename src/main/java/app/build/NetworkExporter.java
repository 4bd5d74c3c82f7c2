/*
 * Writes a fixed set of Bluetooth network #defines to tmp/network_include.cjavai when the
 * NW_BLUETOOTH build parameter is present, and writes nothing otherwise; the output doesn't depend
 * on any resource entry.
 */
package app.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class NetworkExporter extends ResourceWriter{
	public int networkType; //-1 none, 1 network

	//---- initialize fields -----
	private final void initFields(){
		networkType=-1;
	}

	public NetworkExporter(ResourceWriter source) {
		super(source);
		initFields();
	}

	public String getExtension(){
		return "network";
	}

	/**
	 * Recognizes only the NETWORK kind, ignoring case and surrounding spaces, and records the
	 * result in networkType, resetting it to -1 on a miss.
	 */
	public boolean matchesType(String kind){
		kind = kind.toUpperCase().trim();
		if (kind.equals("NETWORK")) {
			networkType=1;
			return true;
		}
		networkType=-1;
		return false;
	}

	/**
	 * Writes the network include file when bluetooth networking is used
	 */
	public void writeContent(){
		if  (BuildConfig.indexOfParam("NW_BLUETOOTH")==-1){
			return; //no usage of networkdatas
		}
		try{
			String propFilename="tmp"+File.separator+"network_include.cjavai";
			PrintStream propOut;
			BuildConfig.includes.add("network_include.cjavai");
			propOut = new PrintStream(new FileOutputStream(new File(propFilename)));

			propOut.println("#define INCLUDE_NETWORK_SUPPORT");
			propOut.println("#define BT_SERVICENAME \"MrgBT\"");
			propOut.println("#define BT_TXMTU 48");
			propOut.println("#define BT_RXMTU 48");
			propOut.close();
		}catch(Exception e){
			// Write failures are printed and the build continues, unlike the index table writers,
			// which exit.
			e.printStackTrace();
			System.out.println("Exception writing network data");
		}
	}

}

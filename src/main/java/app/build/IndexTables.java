/*
 * Collects integer tables from other exporters and writes them out for the generated code, either
 * as source arrays in tmp/indextables.javai or as one binary file plus #define lines in that
 * include. addTable copies each table into the static tables list, so every table must be added
 * before writeTables runs; writeTables checks the NO_INDEXTABLE_FILE parameter to pick the output
 * form. Both writers group tables by type (byte first, then short, then int), keep insertion order
 * within a type, and number each table within its type.
 */
package app.build;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;

public class IndexTables {
	//table types
	public final static int TYPE_BYTE=	1;
	public final static int TYPE_SHORT=	2;
	public final static int TYPE_INT=	3;

	private static class IndexEntry{
		public String name;
		public int[] values;
		public int type;
		public int ordinal;
		public int length;

		public IndexEntry(String name,int type, int[] values,int length){
			this.name=name;
			this.type=type;
			this.length=length;
			// Copies only the first length values, so the caller may pass a larger scratch array
			// and reuse it afterwards; values must hold at least length entries.
			this.values=new int[length];
			for (int i=0;i<length;i++){
				this.values[i]=values[i];
			}
		}
	}

	public static Vector tables=new Vector();


	public static void addTable(String name,int type,int[] values,int length){
		IndexEntry entry=new IndexEntry(name,type,values,length);
		tables.add(entry);
	}

	public static void writeTables(){
		if (BuildConfig.indexOfParam("NO_INDEXTABLE_FILE")==-1){
		    writeBinaryTables();
		} else {
		    writeSourceTables();
		}
	}

	public static void writeSourceTables(){
		try{
		PrintStream propOut = new PrintStream(new FileOutputStream(new File("tmp"+File.separator+"indextables.javai")));
		  BuildConfig.includes.add("indextables.javai");
		  IndexEntry[] indexTables=(IndexEntry[])tables.toArray(new IndexEntry[0]);

		  int[] tableCount=new int[4];
		  //clear tablecounts
		  for (int i=1;i<tableCount.length;i++){
			  tableCount[i]=0;
		  }
		  for (int type=TYPE_BYTE;type<=TYPE_INT;type++){
			  boolean headerWritten=false;
			  for (int i=0;i<indexTables.length;i++){
				  if (indexTables[i].type==type){
					  indexTables[i].ordinal=tableCount[type];
					  // In C mode each table is its own array declaration closed with "};".
					  // headerWritten stays false, so no wrapping array is opened or closed.
					  if (BuildConfig.cCodeEnabled){
						  switch (type){
						  case TYPE_BYTE:
							  propOut.print("byte  "+indexTables[i].name+"[] = ");
							  break;
						  case TYPE_SHORT:
							  propOut.print("short "+indexTables[i].name+"[] = ");
							  break;
						  case TYPE_INT:
							  propOut.print("int   "+indexTables[i].name+"[] = ");
							  break;
						  }
					  } else {
						  // In Java mode each table name becomes a macro for one row of the
						  // per-type two-dimensional array. The array header is printed before a
						  // type's first row and a comma before each later row. The closing brace
						  // follows the loop only when a header was written.
						  propOut.println("#define "+indexTables[i].name+" p_indexTable"+type+"["+tableCount[type]+"]");
						  if (!headerWritten){
							  headerWritten=true;
							  switch (type){
							  case TYPE_BYTE:
								  propOut.println("public static byte[][] p_indexTable1 = {");
								  break;
							  case TYPE_SHORT:
								  propOut.println("public static short[][] p_indexTable2 = {");
								  break;
							  case TYPE_INT:
								  propOut.println("public static int[][] p_indexTable3 = {");
								  break;
							  }
						  } else {
							  propOut.print(",");
						  }
					  }
					  tableCount[type]++;
					  propOut.print("{");
					  for (int k=0;k<indexTables[i].length;k++){
						  propOut.print(indexTables[i].values[k]);
						  if (k<indexTables[i].length-1){
							  propOut.print(",");
						  }
					  }
					  if (BuildConfig.cCodeEnabled){
						  propOut.println("};");
					  } else{
						  propOut.println("}");
					  }
				  }
			  }
			  if (headerWritten){
				  propOut.println("};");
			  }
		  }
		  //count tables
		  for (int i=1;i<=TYPE_INT;i++){
			  if (tableCount[i]>0)
				  propOut.println("#define INDEXTABLE_NUMTYPE"+i+" "+tableCount[i]);
		  }

		  propOut.flush();
		  propOut.close();
		}catch(Exception e){
			// Any failure, including being unable to create the file, stops the build with exit
			// status 1.
			System.out.println("fatal writeIndexTables failed");
			e.printStackTrace();
			System.exit(1);
		}
	}

	public static void writeBinaryTables(){
		try{
		  BuildConfig.includes.add("indextables.javai");
          DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(BuildConfig.tmpDir+'i')));
		  PrintStream propOut = new PrintStream(new FileOutputStream(new File("tmp"+File.separator+"indextables.javai")));
		  IndexEntry[] indexTables=(IndexEntry[])tables.toArray(new IndexEntry[0]);

		  int[] tableCount=new int[4];
		  int[] tableSize= new int[4];
		  //clear tablecounts
		  for (int i=1;i<tableCount.length;i++){
			  tableCount[i]=0;
			  tableSize[i]=0;
		  }
		  for (int type=TYPE_BYTE;type<=TYPE_INT;type++){
			  for (int i=0;i<indexTables.length;i++){
				  if (indexTables[i].type==type){
					  // ordinal is the table's number within its type, not its element
					  // position.
					  indexTables[i].ordinal=tableCount[type];

					  // The define packs the table's start offset within its type into the low 16
					  // bits and its length above them. For two short tables of lengths 5 and 3,
					  // the first gets 0 + (5 << 16) = 327680. The second starts at 5 and gets 5 +
					  // (3 << 16) = 196613. The offset stays separable from the length only while
					  // it is below 65536.
					  propOut.println("#define "+indexTables[i].name+" "+(tableSize[type]+(indexTables[i].length << 16)));
					  propOut.println("#define "+indexTables[i].name+"_TABLE(pos) p_indexTable"+type+"["+tableSize[type]+"+(pos)]");
					  propOut.println("#define "+indexTables[i].name+"_LENGTH "+indexTables[i].length);
					  propOut.print("// "+indexTables[i].name+"[] = {");
					  for (int k=0;k<indexTables[i].length;k++){
						  propOut.print(indexTables[i].values[k]+", ");
					  }
					  propOut.println("}");

					  tableCount[type]++;
					  tableSize[type]+=indexTables[i].length;

					  // Values go to the binary file big-endian, in the same order as their
					  // offsets; the byte and short casts keep only the low 8 or 16 bits of each
					  // value.
					  for (int k=0;k<indexTables[i].length;k++){
						  switch (type){
						  case TYPE_BYTE:
							  out.writeByte((byte)indexTables[i].values[k]);
							  break;
						  case TYPE_SHORT:
							  out.writeShort((short)indexTables[i].values[k]);
							  break;
						  case TYPE_INT:
							  out.writeInt(indexTables[i].values[k]);
							  break;
						  }
					  }
				  }
			  }
		  }

		  propOut.println("\n");
		  out.flush();
		  out.close();
		  //count tables
		  for (int i=1;i<=TYPE_INT;i++){
			  if (tableCount[i]>0){
				  propOut.println("#define INDEXTABLE_NUMTYPE"+i+" "+tableCount[i]);
				  propOut.println("#define INDEXTABLE_TYPE"+i+"_SIZE "+tableSize[i]);
			  }
		  }
		  propOut.flush();
		  propOut.close();
	    }catch(Exception e){
		    System.out.println("fatal writeIndexTables failed");
		    e.printStackTrace();
		    System.exit(1);
		}
    }
}

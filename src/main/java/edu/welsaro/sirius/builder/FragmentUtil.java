/*
 * Reads and writes the fragment dictionary text format: the built-in dictionary comes from a
 * classpath resource, custom fragments from custom_fragments.dic in the .sirius folder of the
 * user's home directory. Both readers walk the bytes line by line and turn tagged lines into
 * FragmentRecord objects: @FRAGMENT: opens a record with its number, @MOLECULE marks the next line
 * as the name, @ATTACH: lists attachment atoms, @END stores the record, and @CLOSE ends reading.
 * addCustomFragment writes a block in that format, numbering it from the records FragmentRegistry
 * already holds, and deleteCustomFragment rewrites the file without one block.
 */
package edu.welsaro.sirius.builder;

import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.Structure;
import edu.welsaro.mbt.StructureMap;
import edu.welsaro.sirius.util.IOHandler;
import edu.welsaro.sirius.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Utility methods for handling fragment data
 */
public class FragmentUtil {
	
	/**
	 * @return a Vector of FragmentRecord objects
	 */
	public static Vector readFragments(){
		// Records are added only when their @END line is reached, so a block without @END is
		// dropped; null is returned when the resource is missing, a read fails, a line overflows,
		// or any exception is thrown.
		Vector out = new Vector();
		
		try{
			InputStream is = new FragmentUtil().getClass().getResourceAsStream(FragmentRegistry.dictionaryPath);
			if(is==null){
				return null;
			}

			BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
			if(bufferedInputStream==null){
				return null;
			}
				
			byte[] buf = new byte[2048];
			// Lines are assembled in a fixed 100-byte buffer that is never cleared, so a line may
			// hold up to 99 bytes plus its newline. Bytes left from a longer earlier line stay
			// after the newline, which is why every value below is cut at the first "\n".
			byte[] line = new byte[100];
			int linePos = 0;
			int bytesRead = 0;
			int lastRead = 0;
			int lines = 0;
			int readCount = 0;
			boolean moleculeFlag = false; // indicates that we have detected tag for molecule
			int lineNumber = -1;
			int nameLine = -1; // this will hold the line number on which the molecule name will be
			boolean stop = false;
			FragmentRecord currentRecord = null;
			
			int counter = 0;
			// Reading continues while the stream reports bytes available and no @CLOSE line has
			// been seen; blocks after @CLOSE are never read.
			while (bufferedInputStream.available() > 0 && !stop){
				counter++;
				try {
					lastRead = bufferedInputStream.read(buf, 0, buf.length);
					bytesRead += lastRead;
				} catch (IOException e) {
					System.err.println("FragmentLoader: "+e);
					bufferedInputStream.close();
					return null;
				}
				
				for (int bufPos=0;bufPos<lastRead;bufPos++) {
					
					// Each byte, newline included, is stored before the check, so the newline sits
					// right after the line's text when the tags are tested.
					line[linePos] = buf[bufPos];
					if (buf[bufPos] == (byte)'\n') {
						lines++;
						linePos = 0;
						lineNumber++;

						// The tag tests compare only the first bytes of the buffer, so a tag must
						// start in the first column.
						if(line[0] == (byte)'@' && line[1] == (byte)'C' && line[2] == (byte)'L' && line[3] == (byte)'O' && line[4] == (byte)'S' && line[5] == (byte)'E' ){
							stop=true;
							break;
						}
							
						/*
						 * set up so that new fragment record is created at start of fragment,
						 * this code looks for the fragment id tag...
						 */
						if(line[0] == (byte)'@' && line[1] == (byte)'F' && line[2] == (byte)'R' && line[3] == (byte)'A' && line[4] == (byte)'G' && line[5] == (byte)'M' && line[6] == (byte)'E' && line[7] == (byte)'N' && line[8] == (byte)'T' && line[9] == (byte)':' ){
							
							String tag = new String(line);
							// The number is the text between "@FRAGMENT:" (10 characters) and the
							// newline, trimmed; e.g. "@FRAGMENT: 12" gives "12".
							String number = tag.substring(10,tag.indexOf("\n")).trim();

							//create record
							currentRecord = new FragmentRecord();
							currentRecord.number=number;
						}
						else{
							/*
							 * This code looks for the fragment record "end" tag symbol...
							 */
							if(line[0] == (byte)'@' && line[1] == (byte)'E' && line[2] == (byte)'N' && line[3] == (byte)'D'){
								//finished with this record...
								//push current record onto vector
								out.add(currentRecord);
							}
												
							/*
							 * This code looks specifically for a protein molecule...
							 */
							if(line[0] == (byte)'@' && line[1] == (byte)'M' && line[2] == (byte)'O' && line[3] == (byte)'L' && line[4] == (byte)'E' && line[5] == (byte)'C' && line[6] == (byte)'U' && line[7] == (byte)'L' && line[8] == (byte)'E' && line[9] == (byte)':' && line[10] == (byte)'A' && line[11] == (byte)'A'){
								// @MOLECULE:AA is tested before the plain @MOLECULE test, which
								// would also match it; it marks the record as an amino acid whose
								// name line also carries a code.
								moleculeFlag = true;
								// The name is expected on the very next line, tracked by line
								// number rather than by the flag.
								nameLine = lineNumber + 1;
								currentRecord.aminoacid = true;
							}
							
							/*
							 * This code looks for the @MOLECULE tag...
							 */
							else if(line[0] == (byte)'@' && line[1] == (byte)'M' && line[2] == (byte)'O' && line[3] == (byte)'L' && line[4] == (byte)'E' && line[5] == (byte)'C' && line[6] == (byte)'U' && line[7] == (byte)'L' && line[8] == (byte)'E' ){
								moleculeFlag = true;
								nameLine = lineNumber + 1;
							}
							
							else if(lineNumber == nameLine){ // we want the molecule name
								String tag = new String(line);
								if(currentRecord.aminoacid){
									// Amino-acid name lines are split at "$": e.g. "Alanine $ ALA"
									// gives name "Alanine" and code "ALA"; a line without "$"
									// makes substring throw, which the outer catch turns into a
									// null result.
									String name = tag.substring(0,tag.indexOf("$")).trim();
									String code = tag.substring(tag.indexOf("$")+1,tag.indexOf("\n")).trim();
									currentRecord.name = name;
									currentRecord.code = code;
								}else{
									String name = tag.substring(0,tag.indexOf("\n")).trim();
									currentRecord.name = name;
								}
													
							}
							
							/*
							 * This code looks for the @ATTACH tag, after which
							 * the valid attachment atom id's for this fragment
							 * are listed, separated by commas.
							 */
							else if(line[0] == (byte)'@' && line[1] == (byte)'A' && line[2] == (byte)'T' && line[3] == (byte)'T' && line[4] == (byte)'A' && line[5] == (byte)'C' && line[6] == (byte)'H' ){
													
								String tag = new String(line);												
								// "@ATTACH:" is 8 characters, so the list starts at index 8; with
								// commas, e.g. "@ATTACH:3,7", the attachments become "3" and "7"
								// and the first, "3", is the primary attachment atom.
								String number = tag.substring(8,tag.indexOf("\n")).trim();
								//set attachment string on current record
								if(tag.indexOf(",")>-1){
									StringTokenizer tok = new StringTokenizer(number,",",false);
									while(tok.hasMoreTokens()){
										currentRecord.attachments.add(tok.nextToken());
									}
									currentRecord.attachmentAtom = (String)currentRecord.attachments.get(0);
								}else{
									currentRecord.attachments.add(number);
									currentRecord.attachmentAtom=number;
								}						
							}
						}
					}
					else{
						linePos++;
						// linePos reaching 100 means the next byte would fall outside the buffer.
						if (linePos>=line.length) {
							System.err.println("line buffer overflow!");
							bufferedInputStream.close();
							return null;
						}
					}
				}								
			}	

			
			bufferedInputStream.close();
			return out;
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return null;


	}
	
	public static void addCustomFragment(Structure structure, String name, Vector attachments, double[] lookAt, double[] up){

		try{
			String location =  System.getProperty("user.home");
			String path = location + File.separator+".sirius" + File.separator + "custom_fragments.dic";
			
			File file = new File(path);			
			
			StringBuffer buffer = new StringBuffer();
			buffer.append("@MOLECULE\n");
			buffer.append(name+"\n");
			buffer.append(StringUtils.getFormattedNumber(lookAt[0],4)).append("\t").append(StringUtils.getFormattedNumber(lookAt[1],4)).append("\t").append(StringUtils.getFormattedNumber(lookAt[2],4)).append("\n");
			buffer.append(StringUtils.getFormattedNumber(up[0],4)).append("\t").append(StringUtils.getFormattedNumber(up[1],4)).append("\t").append(StringUtils.getFormattedNumber(up[2],4)).append("\n");
			
			// The centre is the plain mean of all atom coordinates; e.g. atoms at x = 0 and x = 2
			// give centerX = 1.
			double x=0.0;
			double y=0.0;
			double z=0.0;
			StructureMap map = structure.getStructureMap();
			for (int i = 0; i < map.getAtomCount(); i++) {
				Atom a = map.getAtom(i);
				x= x+a.coordinate[0];
				y= y+a.coordinate[1];
				z= z+a.coordinate[2];

			}
			
			double centerX = x/map.getAtomCount();
			double centerY = y/map.getAtomCount();
			double centerZ = z/map.getAtomCount();
			
			buffer.append(StringUtils.getFormattedNumber(centerX,4)).append("\t").append(StringUtils.getFormattedNumber(centerY,4)).append("\t").append(StringUtils.getFormattedNumber(centerZ,4)).append("\n");

			// Attachment ids are joined with commas and no spaces, the form both readers split
			// again.
			StringBuffer at = new StringBuffer();
			at.append("@ATTACH:");
			for(int i=0;i<attachments.size();i++){
				String a =(String)attachments.get(i);
				if(i>0){
					at.append(",");
				}
				at.append(a);
			}
			
			//now get the molecule...
			String content = IOHandler.convertMol2ToString(structure,true,null,null);
						
			buffer.append(content);			
			
			
			// With an existing file the new number is one above the last custom record in memory,
			// e.g. 103 after 101 and 102, so FragmentRegistry must already hold at least one
			// record read from that file, in file order.
			if(file.exists()){
							
				Vector records = FragmentRegistry.getCustomFragmentRecords();
				FragmentRecord r = (FragmentRecord)records.get(records.size()-1);
				//grab number off last record
				String num = r.number;				
				int next = Integer.parseInt(num)+1;


				// The second argument opens the file in append mode, keeping the existing blocks.
				PrintWriter printer = new PrintWriter(new FileOutputStream(path,true));				
			
				printer.print("@FRAGMENT:");
				printer.println(new Integer(next).toString());
				printer.print(buffer.toString());
				printer.println(at.toString());
				printer.println("@END");
				printer.close();
					
				
			}else{
				//test dir ~/.sirius
				File dir = new File(location + File.separator + ".sirius");
	
				// When the folder is missing, not a directory or not writable, mkdir is tried; if
				// it fails the fragment is not saved and nothing is reported.
				if(!dir.exists() || !dir.isDirectory() || !dir.canWrite()){
					boolean success = dir.mkdir();
					if(!success){
						return;
					}
				}
				
				//create file
						
				PrintWriter printer = new PrintWriter(new FileWriter(path));							
				// The first custom fragment is numbered 101, above the 100 boundary that
				// FragmentRegistry.getFragmentRecord uses to tell custom numbers from positions.
				printer.println("@FRAGMENT:101");
								
				printer.print(buffer.toString());
				printer.println(at.toString());
				
				printer.println("@END");
										
				printer.close();
			}
			
										
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	public static void deleteCustomFragment(String number){
		try{
			String location =  System.getProperty("user.home");
			String path = location + File.separator+".sirius" + File.separator + "custom_fragments.dic";
			
			File file = new File(path);
			
			if(file.exists()){
								
				String record = "";
				BufferedReader reader = new BufferedReader(new FileReader(path));
				Vector buffer = new Vector();	//hold bits for writing back to file
															
				do{
					record = reader.readLine();
					if(record!=null){
						buffer.add(record);
					}					
				}while(record!=null);
				
				reader.close();
				
				PrintWriter printer = new PrintWriter(new FileOutputStream(path));
				
				// written becomes true once any other @FRAGMENT header is seen; if none is, no
				// fragment remains and the emptied file is deleted.
				boolean written = false;
				boolean skip=false;
				String tag = "@FRAGMENT:"+number;

				for(int i=0;i<buffer.size();i++){
					String line = (String)buffer.get(i);
					
					//if we find tag, skip till next @FRAGMENT
					
					if(line.startsWith(tag)){
						// Lines are skipped from the matching header up to, but not including, the
						// next @FRAGMENT header.
						skip=true;
						continue;
					}else if(line.startsWith("@FRAGMENT:")){
						
						if(skip){
							//grab number, decrement and output
							String num = line.substring(10);
							
							// substring(10) drops "@FRAGMENT:"; the rest must parse as an int, or
							// parseInt throws and the outer catch prints it.
							int renumbered = Integer.parseInt(num)-1;
							printer.println("@FRAGMENT:"+renumbered);
							//must turn off skipping at this point as we have already written new number...
							skip=false;
							written = true;	//we have written info back to file...
							continue;
						}else{
							written = true;	//we have written info back to file...
						}
					}
					
					if(!skip){
						printer.println(line);
					}
					
				}
				
				printer.close();
				
				if(!written){									
					//delete file
					System.gc();
					boolean success = file.delete();
					 if (!success){
						 System.err.println("File delete failed");
					 }
				}
			}												
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same line parser as readFragments without the amino-acid case; returns null when the file
	 * does not exist or reading fails, and an empty Vector when it holds no complete block.
	 */
	public static Vector readCustomFragments(){
		
		Vector out = new Vector();
		InputStream is = null;
		
		try{
			String location =  System.getProperty("user.home");
			String path = location + File.separator+".sirius" + File.separator + "custom_fragments.dic";
			
			File file = new File(path);
			
			if(!file.exists()){
				return null;
			}
			
			is = new FileInputStream(file);
			
			if(is==null){
				return null;
			}

			BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
			if(bufferedInputStream==null){
				return null;
			}
				
			byte[] buf = new byte[2048];
			byte[] line = new byte[100];
			int linePos = 0;
			int bytesRead = 0;
			int lastRead = 0;
			int lines = 0;
			int readCount = 0;
			boolean moleculeFlag = false; // indicates that we have detected tag for molecule
			int lineNumber = -1;
			int nameLine = -1; // this will hold the line number on which the molecule name will be
			boolean stop = false;
			FragmentRecord currentRecord = null;
			
			int counter = 0;
			while (bufferedInputStream.available() > 0 && !stop){
				counter++;
				try {
					lastRead = bufferedInputStream.read(buf, 0, buf.length);
					bytesRead += lastRead;
				} catch (IOException e) {
					System.err.println("FragmentLoader: "+e);
					bufferedInputStream.close();
					return null;
				}
				
				for (int bufPos=0;bufPos<lastRead;bufPos++) {
					
					line[linePos] = buf[bufPos];
					if (buf[bufPos] == (byte)'\n') {
						lines++;
						linePos = 0;
						lineNumber++;

						if(line[0] == (byte)'@' && line[1] == (byte)'C' && line[2] == (byte)'L' && line[3] == (byte)'O' && line[4] == (byte)'S' && line[5] == (byte)'E' ){
							stop=true;
							break;
						}
							
						/*
						 * set up so that new fragment record is created at start of fragment,
						 * this code looks for the fragment id tag...
						 */
						if(line[0] == (byte)'@' && line[1] == (byte)'F' && line[2] == (byte)'R' && line[3] == (byte)'A' && line[4] == (byte)'G' && line[5] == (byte)'M' && line[6] == (byte)'E' && line[7] == (byte)'N' && line[8] == (byte)'T' && line[9] == (byte)':' ){
							
							String tag = new String(line);
							String number = tag.substring(10,tag.indexOf("\n")).trim();
							//create record
							currentRecord = new FragmentRecord();
							currentRecord.number=number;
						}
						else{
							/*
							 * This code looks for the fragment record "end" tag symbol...
							 */
							if(line[0] == (byte)'@' && line[1] == (byte)'E' && line[2] == (byte)'N' && line[3] == (byte)'D'){
								//finished with this record...
								//push current record onto vector
								out.add(currentRecord);
							}
												
							/*
							 * This code looks for the @MOLECULE tag...
							 */
							if(line[0] == (byte)'@' && line[1] == (byte)'M' && line[2] == (byte)'O' && line[3] == (byte)'L' && line[4] == (byte)'E' && line[5] == (byte)'C' && line[6] == (byte)'U' && line[7] == (byte)'L' && line[8] == (byte)'E' ){
								moleculeFlag = true;
								nameLine = lineNumber + 1;
							}
							
							else if(lineNumber == nameLine){ // we want the molecule name																		
								String tag = new String(line);						
								String name = tag.substring(0,tag.indexOf("\n")).trim();
								currentRecord.name = name;											
							}
							
							else if(line[0] == (byte)'@' && line[1] == (byte)'A' && line[2] == (byte)'T' && line[3] == (byte)'T' && line[4] == (byte)'A' && line[5] == (byte)'C' && line[6] == (byte)'H' ){
													
								String tag = new String(line);						
								String number = tag.substring(8,tag.indexOf("\n")).trim();
								
								//set attachment string on current record
								if(tag.indexOf(",")>-1){
									StringTokenizer tok = new StringTokenizer(number,",",false);
									while(tok.hasMoreTokens()){
										currentRecord.attachments.add(tok.nextToken());
									}
									currentRecord.attachmentAtom = (String)currentRecord.attachments.get(0);
								}else{
									currentRecord.attachments.add(number);
									currentRecord.attachmentAtom=number;
								}
							}
						}
					}
					else{
						linePos++;
						if (linePos>=line.length) {
							System.err.println("line buffer overflow!");
							bufferedInputStream.close();
							return null;
						}
					}
				}
								
				
			}	
						
			bufferedInputStream.close();
			return out;
						
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// The stream is closed here as well, so it is released on every return path, including
			// those inside the try.
			try{ if(is!=null) is.close(); }catch(IOException ex){}
		}
		
		return null;
	}
}

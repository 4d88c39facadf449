package edu.welsaro.sirius.util;

import edu.welsaro.sirius.dialogs.TableImpl.DataSet;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Where the server's services are: the applet's servletHost parameter.
 */
public class DataService {
	public static String servletHost;

	/**
	 * BLAST search of a protein sequence (residue letters) on the server.
	 * @return the hits, best first: name, accession, description and e-value of each
	 */
	public static DataSet blastSearch(String sequence) throws Exception {
		return (DataSet)post("blast", sequence);
	}

	/**
	 * PubMed search of the words given: the citations holding every one of them.
	 * @return the articles: author, year, journal and title of each
	 */
	public static DataSet pubmedSearch(String keywords) throws Exception {
		return (DataSet)post("pubmed", keywords);
	}

	/**
	 * Posts one object to a service and reads back its answer, both gzip-compressed Java
	 * serialisation, as the workbench dispatcher is called.
	 */
	private static Object post(String service, Object request) throws Exception {
		URL servletURL = new URL(servletHost + service);
		URLConnection uc = servletURL.openConnection();
		uc.setDoOutput(true);
		uc.setDoInput(true);
		uc.setUseCaches(false);
		uc.setRequestProperty("Content-type", "application/octet-stream");
		ObjectOutputStream objOut = new ObjectOutputStream(new GZIPOutputStream(uc.getOutputStream()));
		objOut.writeObject(request);
		objOut.flush();
		objOut.close();
		ObjectInputStream objIn = new ObjectInputStream(new GZIPInputStream(uc.getInputStream()));
		Object output = objIn.readObject();
		objIn.close();
		return output;
	}
}

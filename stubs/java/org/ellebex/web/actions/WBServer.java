// Stand-in for the web server the applet talks to: the workbench dispatcher (one account) and the BLAST and PubMed search services, on 127.0.0.1.
package org.ellebex.web.actions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Usage: <code>WBServer port dataFolder user password</code>. Every service reads one gzip +
 * Java-serialised object from the request body and answers with one in the same encoding.
 * Workbench items are files <code>dataFolder/folder/id.item</code>, so a restart keeps them.
 */
public class WBServer
{
	/** folders created at start when missing */
	public static final String[] FOLDERS = {"Structures", "Sequences", "Views"};

	/** type codes of WBRequest as the client names them in lists and loads */
	static final String[] TYPES = {"structure", "sequence", "sequence_alignment", "view"};

	private final File root;
	private final String user, password;

	public WBServer(File root, String user, String password) {
		this.root = root;
		this.user = user;
		this.password = password;
		for (int i = 0; i < FOLDERS.length; i++) {
			new File(root, FOLDERS[i]).mkdirs();
		}
	}

	/**
	 * Starts the services on 127.0.0.1; port 0 takes a free port (read it from getAddress()).
	 */
	public static HttpServer start(int port, File root, String user, String password) throws IOException {
		final WBServer wb = new WBServer(root, user, password);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/dispatcher", new Service() {
			Object answer(Object request) { return wb.dispatch((WBRequest)request); }
		});
		server.createContext("/blast", new Service() {
			Object answer(Object request) throws IOException { return BlastSearch.search((String)request); }
		});
		server.createContext("/pubmed", new Service() {
			Object answer(Object request) throws IOException { return PubmedSearch.search((String)request); }
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: WBServer port dataFolder user password");
			System.exit(1);
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		System.out.println("serving on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/**
	 * One service: request and reply are gzip-compressed Java serialisation.
	 */
	abstract static class Service implements HttpHandler {
		abstract Object answer(Object request) throws Exception;

		public void handle(HttpExchange exchange) throws IOException {
			Object reply;
			try {
				ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(exchange.getRequestBody()));
				reply = answer(in.readObject());
			}
			catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-type", "application/octet-stream");
			exchange.sendResponseHeaders(200, 0);
			ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(exchange.getResponseBody()));
			out.writeObject(reply);
			out.close();
			exchange.close();
		}
	}

	/**
	 * The workbench protocol: LIST, LOAD, SAVE, DELETE. A wrong user or password gets null.
	 */
	synchronized Object dispatch(WBRequest request) {
		if (!user.equals(request.user) || !password.equals(request.password)) return null;
		try {
			switch (request.action) {
				case WBRequest.ACTION_LIST: return list();
				case WBRequest.ACTION_LOAD: return load(request.identifier);
				case WBRequest.ACTION_SAVE: return save(request);
				case WBRequest.ACTION_DELETE: return Boolean.valueOf(delete(request.identifier));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** folder name to Vector of String[5] {id, label, format, type, folder}; empty folders too */
	private HashMap list() throws Exception {
		HashMap output = new HashMap();
		File[] folders = root.listFiles();
		for (int i = 0; i < folders.length; i++) {
			if (!folders[i].isDirectory()) continue;
			Vector entries = new Vector();
			String[] names = folders[i].list();
			Arrays.sort(names);
			for (int j = 0; j < names.length; j++) {
				if (!names[j].endsWith(".item")) continue;
				Object[] item = read(new File(folders[i], names[j]));
				int type = ((Integer)item[1]).intValue();
				String id = names[j].substring(0, names[j].length() - 5);
				entries.add(new String[] {id, (String)item[0], (String)item[4], TYPES[type], folders[i].getName()});
			}
			output.put(folders[i].getName(), entries);
		}
		return output;
	}

	/** a one-key map: the type name to {id, format, label, content}, or "view" to {id, "VIEW", label, view} */
	private HashMap load(String id) throws Exception {
		File file = find(id);
		if (file == null) return null;
		Object[] item = read(file);
		int type = ((Integer)item[1]).intValue();
		HashMap output = new HashMap();
		if (type == WBRequest.TYPE_VIEW) {
			output.put(TYPES[type], new Object[] {id, item[4], item[0], item[3]});
		}
		else {
			output.put(TYPES[type], new String[] {id, (String)item[4], (String)item[0], (String)item[3]});
		}
		return output;
	}

	/** stores {label, type, entityType, data, format of the data}; a new id unless the request carries one; the reply is the id */
	private Object save(WBRequest request) throws Exception {
		if (request.folder == null || request.type < 0 || request.type >= TYPES.length) return Boolean.FALSE;
		File folder = new File(root, request.folder);
		if (!Arrays.asList(root.list()).contains(request.folder) || !folder.isDirectory()) return Boolean.FALSE;
		String id = request.identifier;
		if (id == null || !id.matches("\\d+")) {
			id = String.valueOf(nextId());
		}
		else {
			// an update may move the item to another folder
			File old = find(id);
			if (old != null) old.delete();
		}
		Object[] item = {request.name, Integer.valueOf(request.type), Integer.valueOf(request.entityType), request.data,
				textFormat(request.type, request.data)};
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, id + ".item")));
		out.writeObject(item);
		out.close();
		return id;
	}

	/**
	 * The format of an uploaded text, told by its start: MOL2 and PDB structures; CLUSTAL, MSF,
	 * GenBank, UniProt or FASTA sequences. The applet itself sends PDB and FASTA only.
	 */
	static String textFormat(int type, Object data) {
		String text = data instanceof String ? ((String)data).trim() : "";
		if (type == WBRequest.TYPE_VIEW) return "VIEW";
		if (type == WBRequest.TYPE_STRUCTURE) return text.startsWith("@<TRIPOS>") ? "MOL2" : "PDB";
		if (text.startsWith("CLUSTAL")) return "ALN";
		if (text.startsWith("!!") || text.matches("(?s).*MSF:.*\\.\\..*")) return "MSF";
		if (text.startsWith("LOCUS")) return "GENBANK";
		if (text.startsWith("ID ")) return "UNIPROT";
		return "FASTA";
	}

	private boolean delete(String id) {
		File file = find(id);
		return file != null && file.delete();
	}

	private int nextId() {
		int max = 0;
		File[] folders = root.listFiles();
		for (int i = 0; i < folders.length; i++) {
			String[] names = folders[i].isDirectory() ? folders[i].list() : new String[0];
			for (int j = 0; j < names.length; j++) {
				if (names[j].matches("\\d+\\.item")) {
					max = Math.max(max, Integer.parseInt(names[j].substring(0, names[j].length() - 5)));
				}
			}
		}
		return max + 1;
	}

	/** the item file of an id, in whichever folder it is */
	private File find(String id) {
		if (id == null || !id.matches("\\d+")) return null;
		File[] folders = root.listFiles();
		for (int i = 0; i < folders.length; i++) {
			File file = new File(folders[i], id + ".item");
			if (file.isFile()) return file;
		}
		return null;
	}

	private static Object[] read(File file) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return (Object[])in.readObject();
		}
		finally {
			in.close();
		}
	}
}

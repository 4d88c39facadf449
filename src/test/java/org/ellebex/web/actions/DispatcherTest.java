package org.ellebex.web.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class DispatcherTest {
	private String host;

	private Object post(WBRequest request) throws Exception {
		URLConnection uc = new URL(host + "dispatcher").openConnection();
		uc.setDoOutput(true);
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(uc.getOutputStream()));
		out.writeObject(request);
		out.close();
		ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(uc.getInputStream()));
		Object reply = in.readObject();
		in.close();
		return reply;
	}

	private HttpServer start(File data) throws Exception {
		HttpServer server = WBServer.start(0, data, "demo", "secret");
		host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return server;
	}

	@Test
	public void listSaveLoadDeleteKeptOverRestartAndWrongPassword() throws Exception {
		File data = Files.createTempDirectory("wb").toFile();
		HttpServer server = start(data);
		HashMap list = (HashMap) post(new WBRequest("demo", "secret", WBRequest.ACTION_LIST, null));
		assertEquals(WBServer.FOLDERS.length, list.size());
		assertEquals(0, ((Vector) list.get("Structures")).size());

		WBRequest save = new WBRequest("demo", "secret", WBRequest.ACTION_SAVE, null);
		save.type = WBRequest.TYPE_STRUCTURE;
		save.name = "crambin";
		save.folder = "Structures";
		String pdb = "ATOM      1  N   THR A   1      17.047  14.099   3.625\nEND\n";
		save.data = pdb;
		String id = (String) post(save);
		save.folder = "Views";
		save.type = WBRequest.TYPE_VIEW;
		save.name = "my view";
		save.data = new double[] {1, 2, 3};
		String viewId = (String) post(save);
		assertTrue(!id.equals(viewId));

		// a restart keeps the items
		server.stop(0);
		server = start(data);
		list = (HashMap) post(new WBRequest("demo", "secret", WBRequest.ACTION_LIST, null));
		assertArrayEquals(new String[] {id, "crambin", "PDB", "structure", "Structures"}, (String[]) ((Vector) list.get("Structures")).get(0));
		assertArrayEquals(new String[] {viewId, "my view", "VIEW", "view", "Views"}, (String[]) ((Vector) list.get("Views")).get(0));

		HashMap loaded = (HashMap) post(new WBRequest("demo", "secret", WBRequest.ACTION_LOAD, id));
		assertArrayEquals(new String[] {id, "PDB", "crambin", pdb}, (String[]) loaded.get("structure"));
		Object[] view = (Object[]) ((HashMap) post(new WBRequest("demo", "secret", WBRequest.ACTION_LOAD, viewId))).get("view");
		assertArrayEquals(new double[] {1, 2, 3}, (double[]) view[3], 0);

		post(new WBRequest("demo", "secret", WBRequest.ACTION_DELETE, id));
		list = (HashMap) post(new WBRequest("demo", "secret", WBRequest.ACTION_LIST, null));
		assertEquals(0, ((Vector) list.get("Structures")).size());
		assertNull(post(new WBRequest("demo", "secret", WBRequest.ACTION_LOAD, id)));

		assertNull(post(new WBRequest("demo", "wrong", WBRequest.ACTION_LIST, null)));
		assertNull(post(new WBRequest("demo", "wrong", WBRequest.ACTION_LOAD, viewId)));
		server.stop(0);
	}
}

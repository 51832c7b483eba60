/*
 * Starts the program with four catalog files and a URL served on this machine, then waits until
 * every system is in the tree. The count and the first and last names show that each source added
 * its systems after the earlier ones rather than replacing them. catalog() sets coordinates from i
 * mod 17, 13 and 11, which stay distinct for up to 2431 systems.
 */
package solvora.starcat.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solvora.starcat.gui.Harness.*;

import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Catalogs named at start load one after another, each adding its systems to the others. */
class LoadTest
{
	static String catalog(String prefix, int systems)
	{
		StringBuilder sb = new StringBuilder(HEAD);
		for (int i = 0; i < systems; i++)
			sb.append(system(prefix + i, i % 17, i % 13, i % 11, star(prefix + i + " star", 3000 + i)));
		return sb.append("</starcat>\n").toString();
	}

	@Test
	void everyCatalogNamedAtStartAddsItsSystemsInTurn() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/remote.sc", exchange -> {
			byte[] body = catalog("R", 4).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			File m0 = write("m0.sc", catalog("M", 300)), m1 = write("m1.sc", catalog("N", 300));
			File m2 = write("m2.sc", catalog("O", 300)), plain = write("plain.sc", catalog("P", 3));
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.sc";
			start(m0.getPath(), m1.getPath(), m2.getPath(), plain.getPath(), url);
			// 907 is 300 + 300 + 300 from the large files, 3 from plain.sc and 4 from the URL.
			waitFor(() -> tree().getRowCount() == 907, "every system in the tree");
			assertEquals(907, universe().size());
			// M0 comes first and R3 last, in the order the sources were named.
			assertEquals("M0", listed().get(0));
			assertEquals("R3", listed().get(906));
			// Any showing dialog at this point would be a load failure.
			for (Window w : Window.getWindows())
				assertTrue(!(w instanceof JDialog) || !w.isShowing(), "no failure dialog");
		}
		finally
		{
			server.stop(0);
		}
	}
}

/*
 * Part of the stand-in servers: what several of them set up the same way, the TLS of
 * stubs/tls/server.p12 and a loopback listener that serves each connection on its own thread.
 */
package com.raltelin.androidim.freelite.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {

	public interface Handler {
		void handle(Socket socket) throws Exception;
	}

	private Servers() {
	}

	/** A TLS context with the stand-ins' certificate, stubs/tls/server.p12 beside stubs/hosts. */
	public static SSLContext tls() throws IOException {
		char[] password = "changeit".toCharArray();
		File stubs = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).getAbsoluteFile().getParentFile();
		try (InputStream keys = new FileInputStream(new File(stubs, "tls/server.p12"))) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(keys, password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(store, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** An HTTPS server on the address's port 443 with that context, not started yet. */
	public static HttpsServer https(String argAddress) throws IOException {
		HttpsServer https = HttpsServer.create(new InetSocketAddress(argAddress, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		return https;
	}

	/** Binds the listener to the address and port, reusable at once after a stop. */
	public static ServerSocket bind(ServerSocket argListener, String argAddress, int argPort) throws IOException {
		argListener.setReuseAddress(true);
		argListener.bind(new InetSocketAddress(argAddress, argPort));
		return argListener;
	}

	/**
	 * Accepts on its own thread and serves each connection on another, closing it afterwards; the
	 * listener and the connections stay in open while they last. Returns the accepting thread.
	 */
	public static Thread listen(final ServerSocket argListener, final Set<Closeable> open, final Handler argHandler) {
		open.add(argListener);
		return daemon(() -> {
			try {
				while (true) {
					final Socket socket = argListener.accept();
					open.add(socket);
					daemon(() -> {
						try {
							argHandler.handle(socket);
						} catch (Exception e) {
							// the connection ends
						} finally {
							close(socket);
							open.remove(socket);
						}
					});
				}
			} catch (IOException e) {
				open.remove(argListener);
			}
		});
	}

	public static Thread daemon(Runnable argRunnable) {
		Thread thread = new Thread(argRunnable);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public static void close(Closeable argCloseable) {
		try {
			argCloseable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}

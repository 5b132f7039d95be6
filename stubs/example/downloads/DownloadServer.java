// Stand-in for the download server that the speed check reads: it serves the files of a folder by
// their path on loopback, each answer after a given pause that stands for a slower network.
// Run: java -cp target/classes example.downloads.DownloadServer PORT FOLDER PAUSE_MILLIS
package example.downloads;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DownloadServer implements Closeable {
	private final ServerSocket socket;
	private final Path folder;
	private final long pauseMillis;

	public DownloadServer(int port, Path folder, long pauseMillis) throws IOException {
		this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.folder = folder;
		this.pauseMillis = pauseMillis;
		Thread thread = new Thread(this::serve);
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				answer(client);
			} catch (IOException | InterruptedException e) {
				// a closed server ends the loop; a broken request only loses its answer
			}
		}
	}

	private void answer(Socket client) throws IOException, InterruptedException {
		BufferedReader in = new BufferedReader(
				new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
		// The target is a path, or the whole URL when the client comes through a proxy setting.
		String target = in.readLine().split(" ")[1];
		while (!in.readLine().isEmpty()) {
			// headers are not needed
		}
		Thread.sleep(pauseMillis);
		Path file = folder.resolve(URI.create(target).getPath().substring(1));
		boolean found = Files.isRegularFile(file);
		byte[] body = found ? Files.readAllBytes(file) : new byte[0];
		String status = found ? "200 OK" : "404 Not Found";
		// Headers and body in one write, so the body is there as soon as the headers are read.
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		response.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		response.write(body);
		client.getOutputStream().write(response.toByteArray());
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		new DownloadServer(Integer.parseInt(args[0]), Paths.get(args[1]), Long.parseLong(args[2]));
		Thread.currentThread().join();
	}
}

/*
 * STAND-IN (stubs/): Robolectric shadow of android.net.LocalSocketImpl, which Robolectric lacks
 * ("socket not created"). It backs LocalServerSocket and LocalSocket with java.nio UNIX-domain
 * socket channels: the abstract name N is the socket file N in $GINGA_SOCKET_DIR (default
 * java.io.tmpdir). Registered in src/test/resources/robolectric.properties.
 */

import android.net.Credentials;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jdk.net.ExtendedSocketOptions;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {

	private ServerSocketChannel server;
	private SocketChannel channel;
	private final ByteBuffer ahead = (ByteBuffer) ByteBuffer.allocate(4096).flip();
	private boolean eof;

	static Path socketFile(LocalSocketAddress address) {
		String dir = System.getenv("GINGA_SOCKET_DIR");
		return Paths.get(dir != null ? dir : System.getProperty("java.io.tmpdir"), address.getName());
	}

	/**
	 * sockType is ignored and nothing opens here, unlike Android, which creates a socket of that
	 * type; channels appear in bind, connect or accept.
	 */
	@Implementation
	public void create(int sockType) {
	}

	@Implementation
	public void bind(LocalSocketAddress address) throws IOException {
		Path file = socketFile(address);
		// An existing file is deleted, so rebinding a name replaces it where Android fails.
		Files.deleteIfExists(file);
		server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(file));
	}

	/**
	 * backlog is ignored, unlike Android, which passes it to listen.
	 */
	@Implementation
	protected void listen(int backlog) {
	}

	@Implementation
	protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
		ShadowLocalSocketImpl other = Shadow.extract(accepted);
		// Android's accept() does not react to Thread.interrupt(), while a blocking channel would
		// be closed by it: the wait is on a selector, and an interrupt is kept for the caller
		boolean interrupted = false;
		server.configureBlocking(false);
		try (Selector selector = Selector.open()) {
			server.register(selector, SelectionKey.OP_ACCEPT);
			while ((other.channel = server.accept()) == null) {
				selector.select(200);
				interrupted |= Thread.interrupted();
			}
		} finally {
			if (interrupted)
				Thread.currentThread().interrupt();
		}
	}

	@Implementation
	protected void connect(LocalSocketAddress address, int timeout) throws IOException {
		channel = SocketChannel.open(UnixDomainSocketAddress.of(socketFile(address)));
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		if (channel == null)
			throw new IOException("socket not connected");
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0)
					return 0;
				if (ahead.hasRemaining()) {
					int n = Math.min(len, ahead.remaining());
					ahead.get(b, off, n);
					return n;
				}
				if (eof)
					return -1;
				return channel.read(ByteBuffer.wrap(b, off, len));
			}

			@Override
			public int available() throws IOException {
				if (!ahead.hasRemaining() && !eof) {
					// peek without blocking: the reader polls this before it reads
					synchronized (channel.blockingLock()) {
						channel.configureBlocking(false);
						try {
							ahead.clear();
							eof = channel.read(ahead) < 0;
						} finally {
							ahead.flip();
							channel.configureBlocking(true);
						}
					}
				}
				return ahead.remaining();
			}

			@Override
			public void close() throws IOException {
				ShadowLocalSocketImpl.this.close();
			}
		};
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		if (channel == null)
			throw new IOException("socket not connected");
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
				while (buffer.hasRemaining())
					channel.write(buffer);
			}

			@Override
			public void close() throws IOException {
				ShadowLocalSocketImpl.this.close();
			}
		};
	}

	/**
	 * pid and gid are always 0 and uid is this process's own or -1, unlike Android's real peer
	 * values.
	 */
	@Implementation
	public Credentials getPeerCredentials() throws IOException {
		String user = channel.getOption(ExtendedSocketOptions.SO_PEERCRED).user().getName();
		boolean own = user.equals(System.getProperty("user.name"));
		return new Credentials(0, own ? android.os.Process.myUid() : -1, 0);
	}

	@Implementation
	public void close() throws IOException {
		if (server != null)
			server.close();
		if (channel != null)
			channel.close();
	}
}

/*
 * Acts as a second engine-side client on a LocalSocket, encoding requests the way IPCSession
 * decodes them and reading replies. Each request is built in a little-endian buffer by frame,
 * which uses put for every argument and writes the body length first. send writes it in one piece,
 * while sendInTwo splits the length header. Replies are read as little-endian ints with ints or
 * readInt.
 */
package obvoLia.Connector;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Test helper: a second engine-side session on the IPC socket. Arguments are written as IPCSession
 * reads them: Integer, Float and Boolean as 4 bytes, int[] as its ints (colour, point, rect, size), String
 * as its UTF-8 length and bytes (STRING and TEXT), List as its size and elements.
 */
class IpcClient implements Closeable {

	private final LocalSocket socket = new LocalSocket();
	private final DataInputStream in;
	private final OutputStream out;

	IpcClient(String port) throws IOException {
		socket.connect(new LocalSocketAddress(port));
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	/**
	 * Types are tested in order, and anything that is not an Integer, Float, Boolean, int[] or
	 * String is cast to List. Any other type therefore throws ClassCastException, and the elements
	 * of a List are encoded recursively.
	 */
	private static void put(ByteBuffer b, Object arg) {
		if (arg instanceof Integer)
			b.putInt((Integer) arg);
		else if (arg instanceof Float)
			b.putFloat((Float) arg);
		else if (arg instanceof Boolean)
			b.putInt((Boolean) arg ? 1 : 0);
		else if (arg instanceof int[])
			for (int i : (int[]) arg)
				b.putInt(i);
		else if (arg instanceof String) {
			byte[] bytes = ((String) arg).getBytes(StandardCharsets.UTF_8);
			b.putInt(bytes.length).put(bytes);
		} else {
			List<?> list = (List<?>) arg;
			b.putInt(list.size());
			for (Object o : list)
				put(b, o);
		}
	}

	private static ByteBuffer frame(Connector.Opcode opcode, Object... args) {
		// A request is limited to 8192 bytes; larger arguments throw BufferOverflowException.
		ByteBuffer b = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0).putInt(opcode.getValue());
		for (Object arg : args)
			put(b, arg);
		// The length counts everything after its own 4 bytes. For example, an opcode with one
		// Integer ends at position 12, so the header holds 8.
		return b.putInt(0, b.position() - 4);
	}

	/** Sends one request. */
	IpcClient send(Connector.Opcode opcode, Object... args) throws IOException {
		ByteBuffer b = frame(opcode, args);
		out.write(b.array(), 0, b.position());
		return this;
	}

	/** Sends one request whose length header arrives in two pieces. */
	IpcClient sendInTwo(Connector.Opcode opcode, Object... args) throws Exception {
		ByteBuffer b = frame(opcode, args);
		// Only half of the length header is sent, followed by a flush and a 300 ms pause. This
		// makes the server receive a partial header before the rest arrives.
		out.write(b.array(), 0, 2);
		out.flush();
		Thread.sleep(300);
		out.write(b.array(), 2, b.position() - 2);
		return this;
	}

	/** Reads count ints of the reply. */
	int[] ints(int count) throws IOException {
		int[] values = new int[count];
		for (int i = 0; i < count; i++)
			values[i] = Integer.reverseBytes(in.readInt());
		return values;
	}

	int readInt() throws IOException {
		return ints(1)[0];
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}

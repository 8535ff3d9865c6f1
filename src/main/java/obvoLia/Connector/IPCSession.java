/*
 * Runs one client connection of a local-socket request protocol on its own daemon thread. run()
 * reads frames made of a 4-byte little-endian length followed by that many bytes, the first four
 * of which are an opcode. It looks the opcode up in the static handler table, and the handler
 * pulls its arguments from readBuffer through the read methods, Translators and Retrievers, then
 * pushes its reply into the buffered output, which handle() flushes after each message. The
 * handler table and the id-to-object table are static, so all sessions and IPCServer share them. A
 * zero length, the close opcode or any exception ends a session from within, and close() ends it
 * from outside.
 */
package obvoLia.Connector;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.LocalSocket;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import obvoLia.GraphicManager.Font;
import obvoLia.GraphicManager.IGraphicManagerCC;
import obvoLia.GraphicManager.Size;
import obvoLia.MediaControl.IMediaControlCC;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IPCSession extends Thread {

    /**
     * Assembles a little-endian int: the bytes {0x10, 0x27, 0, 0} give 0x2710, which is 10000. The
     * & 0xff stops a negative byte from sign-extending over the higher bits.
     */
    private static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 0xff) |
               ((bytes[1] & 0xff) << 8) |
               ((bytes[2] & 0xff) << 16) |
               ((bytes[3] & 0xff) << 24);
    }

    /**
     * Inverse of bytesToInt: 10000 becomes {0x10, 0x27, 0, 0}. This matches the LITTLE_ENDIAN
     * order that run() sets on readBuffer.
     */
    private static byte[] intToBytes(int i) {
        byte[] buffer = new byte[4];
        buffer[0] = (byte)(i & 0xff);
        buffer[1] = (byte)((i >> 8) & 0xff);
        buffer[2] = (byte)((i >> 16) & 0xff);
        buffer[3] = (byte)((i >> 24) & 0xff);
        return buffer;
    }

    /**
     * Puts the IEEE 754 bits of the float in the same little-endian order that intToBytes uses for
     * ints.
     */
    private static byte[] floatToBytes(float f) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putFloat(f);
        return b.array();
    }

    /**
     * Reads from the frame of the message currently being handled, so it only has meaning inside a
     * handler called from run(). Each call advances the buffer by four bytes, and reading past the
     * end of the frame throws BufferUnderflowException, which run() logs as an error and which
     * ends the session.
     */
    public int readInt() throws IOException {
        return readBuffer.getInt();
    }

    public float readFloat() throws IOException {
        return readBuffer.getFloat();
    }

    /**
     * Static writers used by the Translators. The instance versions below write to this session's
     * buffered stream, whose contents are sent only when handle() flushes.
     */
    public static void writeInt(OutputStream writer, int value) throws IOException {
        writer.write(intToBytes(value), 0, 4);
    }

    public static void writeFloat(OutputStream writer, float value) throws IOException {
        writer.write(floatToBytes(value), 0, 4);
    }

    public void writeInt(int value) throws IOException {
        writeInt(outputStream, value);
    }

    public void writeFloat(float value) throws IOException {
        writeFloat(outputStream, value);
    }

    /**
     * Pairs a decoder that reads from the current frame with an encoder that writes to an output
     * stream, for one value type. The list forms put an int count before the elements.
     */
    private static abstract class Translator<T> {

        public abstract T read(ByteBuffer reader) throws IOException;

        public abstract void write(OutputStream writer, T value) throws IOException;

        public List<T> readList(ByteBuffer reader) throws IOException {
            int n = reader.getInt();
            // Rejects a negative count, or a count larger than the bytes left in the frame, before
            // the list is allocated.
            if (n < 0 || n > reader.remaining())
                throw new IOException("Invalid list size " + n);
            List<T> values = new ArrayList(n);
            for (int i = 0; i < n; i++)
                values.add(read(reader));
            return values;
        }

        public void writeList(OutputStream writer, List<T> values) throws IOException {
            writeInt(writer, values.size());
            for (T value : values)
                write(writer, value);
        }
    }

    /**
     * Only the dimensions travel. read creates a new blank ARGB_8888 bitmap of that width and
     * height, and write sends no pixel data.
     */
    public static final Translator<Bitmap> BITMAP
            = new Translator<Bitmap>() {
                @Override
                public Bitmap read(ByteBuffer reader) throws IOException {
                    int width = reader.getInt();
                    int height = reader.getInt();
                    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }

                @Override
                public void write(OutputStream writer, Bitmap value) throws IOException {
                    writeInt(writer, value.getWidth());
                    writeInt(writer, value.getHeight());
                }
            };

    /**
     * A boolean takes a whole 4-byte int on the wire. Any nonzero value reads as true, and write
     * sends 1 or 0.
     */
    public static final Translator<Boolean> BOOLEAN =
            new Translator<Boolean>() {
                @Override
                public Boolean read(ByteBuffer reader) throws IOException {
                    return (reader.getInt() != 0);
                }

                @Override
                public void write(OutputStream writer, Boolean value) throws IOException {
                    writeInt(writer, (value ? 1 : 0));
                }
            };

    /**
     * The wire carries four ints in r, g, b, a order, while Color.argb takes alpha first, so read
     * reorders them and write sends them back in r, g, b, a order.
     */
    public static final Translator<Integer> COLOR =
            new Translator<Integer>() {

                @Override
                public Integer read(ByteBuffer reader) throws IOException {
                    int r = reader.getInt();
                    int g = reader.getInt();
                    int b = reader.getInt();
                    int a = reader.getInt();
                    return Color.argb(a, r, g, b);
                }

                @Override
                public void write(OutputStream writer, Integer value) throws IOException {
                    writeInt(writer, Color.red(value));
                    writeInt(writer, Color.green(value));
                    writeInt(writer, Color.blue(value));
                    writeInt(writer, Color.alpha(value));
                }
            };

    /**
     * Wire order is the family list, then the size int, then the bold, italic and small-caps
     * flags. Java evaluates constructor arguments left to right, which keeps read in step with
     * write.
     */
    public static final Translator<Font> FONT =
            new Translator<Font>() {

                @Override
                public Font read(ByteBuffer reader) throws IOException {
                    return new Font(STRING.readList(reader),
                                    reader.getInt(),
                                    BOOLEAN.read(reader),
                                    BOOLEAN.read(reader),
                                    BOOLEAN.read(reader));
                }

                @Override
                public void write(OutputStream writer, Font value) throws IOException {
                    STRING.writeList(writer, value.getFamilies());
                    writeInt(writer, value.getSize());
                    BOOLEAN.write(writer, value.isBold());
                    BOOLEAN.write(writer, value.isItalic());
                    BOOLEAN.write(writer, value.isSmallCaps());
                }
            };

    /**
     * read takes a single string and parses it into a key code, while write sends the list of
     * strings that KeyTranslator.keyTranslator.encode returns.
     */
    public static final Translator<Integer> KEY_CODE = new Translator<Integer>() {
        @Override
        public Integer read(ByteBuffer reader) throws IOException {
            return KeyTranslator.keyTranslator.parseKeyCode(STRING.read(reader));
        }

        @Override
        public void write(OutputStream writer, Integer value) throws IOException {
            STRING.writeList(writer, KeyTranslator.keyTranslator.encode(value.intValue()));
        }
    };

    /**
     * Uses the same shapes as KEY_CODE: one string in, parsed into a KeyEvent, and an encoded
     * string list out.
     */
    public static final Translator<KeyEvent> KEY_EVENT = new Translator<KeyEvent>() {
        @Override
        public KeyEvent read(ByteBuffer reader) throws IOException {
            return KeyTranslator.keyTranslator.parse(STRING.read(reader));
        }

        @Override
        public void write(OutputStream writer, KeyEvent value) throws IOException {
            STRING.writeList(writer, KeyTranslator.keyTranslator.encode(value));
        }
    };

    /**
     * Six ints: year, month 1..12, day, hour in 24-hour form, minute and second. The -1 and +1
     * convert to and from Calendar's zero-based months, so wire month 3 becomes Calendar.MARCH.
     * Milliseconds are not set and keep the value getInstance() gave.
     */
    public static final Translator<Calendar> LUA_DATE_TIME =
            new Translator<Calendar>() {
                @Override
                public Calendar read(ByteBuffer reader) throws IOException {
                    Calendar value = Calendar.getInstance();
                    value.set(reader.getInt(),
                              reader.getInt() - 1,
                              reader.getInt(),
                              reader.getInt(),
                              reader.getInt(),
                              reader.getInt());
                    return value;
                }

                @Override
                public void write(OutputStream writer, Calendar value) throws IOException {
                    writeInt(writer, value.get(Calendar.YEAR));
                    writeInt(writer, value.get(Calendar.MONTH) + 1);
                    writeInt(writer, value.get(Calendar.DAY_OF_MONTH));
                    writeInt(writer, value.get(Calendar.HOUR_OF_DAY));
                    writeInt(writer, value.get(Calendar.MINUTE));
                    writeInt(writer, value.get(Calendar.SECOND));
                }
            };

    /**
     * x then y. Left-to-right argument evaluation keeps the reads in that order.
     */
    public static final Translator<Point> POINT =
            new Translator<Point>() {
                @Override
                public Point read(ByteBuffer reader) throws IOException {
                    return new Point(reader.getInt(), reader.getInt());
                }

                @Override
                public void write(OutputStream writer, Point value) throws IOException {
                    writeInt(writer, value.x);
                    writeInt(writer, value.y);
                }
            };

    /**
     * The wire carries x, y, width and height, while the Rect built here has an inclusive right
     * and bottom. For example, x 10 and w 5 give right 14, and write turns that back into 14 - 10
     * + 1 = 5.
     */
    public static final Translator<Rect> RECT =
            new Translator<Rect>() {
                @Override
                public Rect read(ByteBuffer reader) throws IOException {
                    int x = reader.getInt();
                    int y = reader.getInt();
                    int w = reader.getInt();
                    int h = reader.getInt();
                    return new Rect(x, y, x + w - 1, y + h - 1);
                }

                @Override
                public void write(OutputStream writer, Rect value) throws IOException {
                    writeInt(writer, value.left);
                    writeInt(writer, value.top);
                    writeInt(writer, value.right - value.left + 1);
                    writeInt(writer, value.bottom - value.top + 1);
                }
            };

    /**
     * width then height, both as ints.
     */
    public static final Translator<Size> SIZE = new Translator<Size>() {
        @Override
        public Size read(ByteBuffer reader) throws IOException {
            return new Size(reader.getInt(), reader.getInt());
        }

        @Override
        public void write(OutputStream writer, Size value) throws IOException {
            writeInt(writer, value.width);
            writeInt(writer, value.height);
        }
    };

    /**
     * Uses one byte per character with no charset. read maps each byte to a char from 0 to 255,
     * and write keeps only the low byte of each char, so only characters up to U+00FF come through
     * unchanged. The prefix is the little-endian character count.
     */
    public static final Translator<String> STRING =
            new Translator<String>() {
                @Override
                public String read(ByteBuffer reader) throws IOException {
                int len = reader.getInt();
                if (len < 0 || len > reader.remaining())
                    throw new IOException("Invalid string length " + len);
                byte[] bytes = new byte[len];
                reader.get(bytes);
                char[] chars = new char[len];
                for (int i = 0; i < len; i++)
                    chars[i] = (char) (bytes[i] & 0xff);
                return new String(chars);
            }

            @Override
            public void write(OutputStream writer, String value) throws IOException {
                int len = value.length();
                byte[] buffer = new byte[4 + len];
                buffer[0] = (byte)(len & 0xff);
                buffer[1] = (byte)((len >> 8) & 0xff);
                buffer[2] = (byte)((len >> 16) & 0xff);
                buffer[3] = (byte)((len >> 24) & 0xff);
                for (int i = 0; i < len; i++) {
                    buffer[i + 4] = (byte) value.charAt(i);
                }
                writer.write(buffer, 0, 4 + len);
            }
        };

        /**
         * Decodes the len bytes as UTF-8, then falls back to CP1252, and finally to ISO-8859-1,
         * which accepts any byte. In every case the buffer is left positioned just past the text
         * with its limit restored.
         */
        public static final Translator<String> TEXT =
            new Translator<String>() {
                @Override
                public String read(ByteBuffer reader) throws IOException {
                    int len = reader.getInt();
                    if (len < 0 || len > reader.remaining())
                        throw new IOException("Invalid text length " + len);
                    int  start = reader.position();
                    int cap = start + len; // end of the text
                    boolean shifted = false;
                    // If the text's last byte is not printable ASCII, shift the text one byte back
                    // and append a '0' sentinel, which is stripped again after decoding
                    try {
                        byte b;
                        // The move writes starting at start - 1, which is the last byte of the
                        // length prefix and has already been consumed, and the sentinel lands on
                        // cap - 1, so the shifted text still ends at cap. For example, the bytes
                        // 'h', 'i', 0x0A become 'h', 'i', 0x0A, '0' starting one position earlier.
                        if ((b = reader.get(cap - 1)) < ' ' || b > '~') {
                            shifted = true;
                            reader.position(start - 1);
                            for (int c = start; c < cap; c++)
                                reader.put(reader.get(c));
                            reader.put((byte) '0');
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    String line;
                    // Limiting the buffer to cap stops the decoders from reading into the next
                    // field of the frame.
                    reader.limit(cap);
                    try {
                        CharsetDecoder dec = Charset.forName("UTF-8").newDecoder();
                        dec.onMalformedInput(CodingErrorAction.REPORT);
                        dec.onUnmappableCharacter(CodingErrorAction.REPORT);
                        reader.position(start - (shifted ? 1 : 0));
                        line = dec.decode(reader).toString();
                    } catch (CharacterCodingException e) {
                        Log.d(TAG, "TEXT.read() failed to decode in UTF-8");
                        try {
                            CharsetDecoder dec = Charset.forName("CP1252").newDecoder();
                            dec.onMalformedInput(CodingErrorAction.REPORT);
                            dec.onUnmappableCharacter(CodingErrorAction.REPORT);
                            // The position must be set again because the failed UTF-8 pass has
                            // already advanced the buffer.
                            reader.position(start - (shifted ? 1 : 0));
                            line = dec.decode(reader).toString();
                        } catch (CharacterCodingException f) {
                            Log.d(TAG, "TEXT.read() failed to decode in CP1252");
                            // a shifted text has the sentinel after its len bytes
                            byte[] bytes = new byte[len + (shifted ? 1 : 0)];
                            reader.position(start - (shifted ? 1 : 0));
                            reader.get(bytes);
                            // ISO-8859-1 maps every byte to a char, so this last step does not
                            // raise a decoding error.
                            line = new String(bytes, "ISO-8859-1");
                        }
                    }
                    // Restoring the full limit and moving to cap lets the next read continue after
                    // the text. The substring then drops the '0' sentinel from a shifted text.
                    reader.limit(reader.capacity());
                    reader.position(cap);
                    return shifted ? line.substring(0, line.length() - 1) : line;
                }

            @Override
            public void write(OutputStream writer, String value) throws IOException {
                int len = value.length();
                byte[] buffer = new byte[4];
                buffer[0] = (byte)(len & 0xff);
                buffer[1] = (byte)((len >> 8) & 0xff);
                buffer[2] = (byte)((len >> 16) & 0xff);
                buffer[3] = (byte)((len >> 24) & 0xff);
                writer.write(buffer, 0, 4);
                byte[] bytes = value.getBytes("ISO-8859-1");
                writer.write(bytes, 0, len);
            }
        };

    /**
     * Turns int ids on the wire into live objects from the static objects table. get receives the
     * table as an argument, while getList reads a count and then the ids from the frame and
     * resolves each one through get.
     */
    private static abstract class Retriever<T> {

        public abstract T get(SparseArray<Object> objects, int id);

        public List<T> getList(ByteBuffer reader) throws IOException {
            int n = reader.getInt();
            if (n < 0 || n > reader.remaining())
                throw new IOException("Invalid list size " + n);
            List<T> values = new ArrayList(n);
            for (int i = 0; i < n; i++) {
                int id = reader.getInt();
                values.add(get(objects, id));
            }
            return values;
        }
    }

    public static final Retriever<IGraphicManagerCC.ICanvas> CANVAS =
            new Retriever<IGraphicManagerCC.ICanvas>() {
                @Override
                public IGraphicManagerCC.ICanvas get(SparseArray<Object> objects, int id) {
                    // Here the id names the graphic manager itself, and the canvas is fetched from
                    // that manager. SparseArray.get returns null for an unknown id, which makes
                    // the getCanvas call throw, and run() then ends the session.
                    IGraphicManagerCC manager = (IGraphicManagerCC) objects.get(id);
                    return manager.getCanvas();
                }
            };

    public static final Retriever<IGraphicManagerCC.ISurface> SURFACE =
            new Retriever<IGraphicManagerCC.ISurface>() {
                @Override
                public IGraphicManagerCC.ISurface get(SparseArray<Object> objects, int id) {
                    // Casts the stored object directly. A stored object of another type throws
                    // ClassCastException, and an unknown id returns null.
                    return (IGraphicManagerCC.ISurface) objects.get(id);
                }
            };

    public static final Retriever<IGraphicManagerCC.IWindow> WINDOW =
            new Retriever<IGraphicManagerCC.IWindow>() {
                @Override
                public IGraphicManagerCC.IWindow get(SparseArray<Object> objects, int id) {
                    // Uses the same id as CANVAS and goes from the manager to its canvas, then to
                    // the canvas's window.
                    IGraphicManagerCC.ICanvas canvas = CANVAS.get(objects, id);
                    return canvas.getWindow();
                }
            };

    public static final Retriever<IMediaControlCC.IMediaPlayer> MEDIA_PLAYER =
            new Retriever<IMediaControlCC.IMediaPlayer>() {
                @Override
                public IMediaControlCC.IMediaPlayer get(SparseArray<Object> objects, int id) {
                    return (IMediaControlCC.IMediaPlayer) objects.get(id);
                }
            };

    public static final Retriever<IMediaControlCC.IWebViewer> WEB_VIEWER =
            new Retriever<IMediaControlCC.IWebViewer>() {
                @Override
                public IMediaControlCC.IWebViewer get(SparseArray<Object> objects, int id) {
                    return (IMediaControlCC.IWebViewer) objects.get(id);
                }
            };

    public static final Retriever<IMediaControlCC.IGifViewer> GIF_VIEWER =
            new Retriever<IMediaControlCC.IGifViewer>() {
                @Override
                public IMediaControlCC.IGifViewer get(SparseArray<Object> objects, int id) {
                    return (IMediaControlCC.IGifViewer) objects.get(id);
                }
            };

    /**
     * Static and shared by every session. IPCServer.registerHandler fills it and stop() clears it
     * through resetHandlers, so handlers must be registered again before the server is used after
     * a stop.
     */
    private static final SparseArray<IPCHandler> handlers
            = new SparseArray<IPCHandler>();

    /**
     * Id-to-object table, also shared by every session. Handlers fill it with setObject, and
     * IPCServer.stop empties it with removeAllObjects.
     */
    private static final SparseArray<Object> objects = new SparseArray<Object>();
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final LocalSocket socket;
    /**
     * run() replaces this with each new frame, and the read methods consume it in order.
     */
    private ByteBuffer readBuffer;

    private static final String TAG = "IPCSession";
    /**
     * Level 3 turns on LOGE through LOGD and leaves LOGV false.
     */
    private static final int LOG_LEVEL = 3;
    private static final boolean LOGE = LOG_LEVEL >= 0;
    private static final boolean LOGW = LOG_LEVEL >= 1;
    private static final boolean LOGI = LOG_LEVEL >= 2;
    private static final boolean LOGD = LOG_LEVEL >= 3;
    private static final boolean LOGV = LOG_LEVEL >= 4;

    /**
     * Each of the up to three waits in close() lasts this long, so close() can block for about 300
     * ms.
     */
    private static final int THREAD_INTERRUPT_TIMEOUT = 100; // ms

    public IPCSession(LocalSocket socket) throws IOException {
        Log.i(TAG, "Initializing IPCSession (" + this.getId() + ")");
        this.socket = socket;
        inputStream = socket.getInputStream();
        // Buffered so that a handler's many small writes leave together in the single flush done
        // by handle().
        outputStream = new BufferedOutputStream(socket.getOutputStream());
        setName("IPCSession " + this.hashCode());
        // A daemon thread, so an open session does not keep the process alive.
        setDaemon(true);
    }

    /**
     * Called after run() has read the opcode, so the handler finds the buffer positioned at its
     * first argument. An unknown opcode throws, and run() logs that as an error and ends the
     * session.
     */
    private void handle(int opcode) throws Exception {
        IPCHandler handler = handlers.get(opcode);
        if (handler == null)
            throw new IllegalArgumentException("Handler \"" + opcode + "\" not found");
        handler.handle(this);
        outputStream.flush();
    }

    public static void resetHandlers() {
        handlers.clear();
    }

    /**
     * Reads exactly length bytes in chunks of at most 4096, because read may return fewer bytes
     * than asked. For example, a 10000-byte frame needs at least three reads of 4096, 4096 and
     * 1808 bytes. A stream that ends early throws EOFException, which run() handles as an
     * IOException.
     */
    private ByteBuffer readFrame(int length) throws IOException {
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream frame = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0)
                throw new EOFException("Incomplete message");
            frame.write(chunk, 0, n);
            remaining -= n;
        }
        return ByteBuffer.wrap(frame.toByteArray());
    }

    public static void registerHandler(int opcode, IPCHandler handler) {
        handlers.put(opcode, handler);
    }

    @Override
    public void run() {
        Log.i(TAG, "IPCSession (" + this.getId() + ") thread running");
        try {
            for (;;) {
                // A new zeroed array on every turn means a stream that ends before any header byte
                // arrives gives length 0 and ends the loop.
                byte[] buffer = new byte[4];
                // The header may come in pieces; at the end of the stream it stays zero
                for (int got = 0, n; got < 4; got += n)
                    if ((n = inputStream.read(buffer, got, 4 - got)) < 0)
                        break;
                int length = bytesToInt(buffer);
                if (length == 0) {
                    Log.d(TAG, "IPCSession (" + this.getId() + "): " + "zero length received");
                    break;
                }
                if (length < 0)
                    throw new IOException("Invalid message length " + length);
                // The length covers the opcode and all of its arguments, so a frame of length 4
                // holds only an opcode.
                readBuffer = readFrame(length);
                readBuffer.order(ByteOrder.LITTLE_ENDIAN);
                int opcode = readBuffer.getInt();
                // The close opcode needs no registered handler and ends the session without
                // writing a reply.
                if (opcode == Connector.Opcode.IPC_CLOSE.getValue()) {
                    Log.d(TAG, "IPCSession (" + this.getId() + "): " + "IPC_CLOSE command received");
                    break;
                }
                else
                    handle(opcode);
            }
        } catch (InterruptedIOException e) {
            Log.w(TAG, "IPCSession (" + this.getId() + "): " + "interrupted by InterruptedIOException");
        } catch (IOException e) {
            Log.w(TAG, "IPCSession (" + this.getId() + "): " + "interrupted by IOException");
        } catch (Exception e) {
            Log.e(TAG, "Error in IPCSession (" + this.getId() + ")", e);
        }
        Log.d(TAG, "IPCSession (" + this.getId() + ") terminating thread");
        // Closing here as well as in close() means a session that ends by itself still releases
        // its socket.
        try {
            inputStream.close();
            outputStream.close();
            socket.close();
        } catch (Exception e) {
            Log.e(TAG, "Error closing socket", e);
        }
        Log.i(TAG, "IPCSession (" + this.getId() + ") thread terminated");
    }

    /**
     * Escalates step by step: closing the streams should make a blocked read in run() fail, then
     * the socket is closed, then the thread is interrupted. It waits THREAD_INTERRUPT_TIMEOUT
     * after each step and goes no further once the thread is dead. Failures are logged rather than
     * thrown, so IPCServer.stop can move on to the next session.
     */
    public void close() {
        Log.i(TAG, "Closing IPCSession (" + this.getId() + ")");
        try {
            inputStream.close();
            outputStream.close();
            Log.d(TAG, "Waiting for IPCSession (" + this.getId() + ") thread terminating by closing streams");
            join(THREAD_INTERRUPT_TIMEOUT);
            socket.close();
            if (isAlive()) {
                Log.d(TAG, "Waiting for IPCSession (" + this.getId() + ") thread terminating by closing socket");
                join(THREAD_INTERRUPT_TIMEOUT);
                if (isAlive()) {
                    Log.w(TAG, "IPCSession (" + this.getId() + ") thread must be interrupted");
                    this.interrupt();
                    Log.d(TAG, "Waiting for IPCSession (" + this.getId() + ") thread interrupting");
                    this.join(THREAD_INTERRUPT_TIMEOUT);
                    if (isAlive()) {
                        Log.e(TAG, "IPCSession (" + this.getId() + ") did not die");
                    } else {
                        Log.d(TAG, "IPCSession (" + this.getId() + ") interrupted");
                    }
                }
                else {
                    Log.d(TAG, "IPCSession (" + this.getId() + ") terminated on his own");
                }
            } 
            Log.i(TAG, "IPCSession (" + this.getId() + ") closed");
        } catch (Exception e) {
            Log.e(TAG, "Error closing IPCSession", e);
        }
    }

    /**
     * Static access to the shared table, which handlers use to register and drop objects that
     * later messages refer to by id.
     */
    public static Object getObject(int id) {
        return objects.get(id);
    }

    public static void setObject(int id, Object object) {
        objects.put(id, object);
    }

    public static void removeObject(int id) {
        objects.remove(id);
    }

    public static void removeAllObjects() {
        objects.clear();
    }

    /**
     * Reads one id from the frame and resolves it through the given Retriever.
     */
    public <T> T read(Retriever<T> retriever) throws IOException {
        int id = readInt();
        return retriever.get(objects, id);
    }

    /**
     * Decodes the next value in the frame using the given Translator.
     */
    public <T> T read(Translator<T> translator) throws IOException {
        return translator.read(readBuffer);
    }

    public <T> List<T> readList(Retriever<T> retriever) throws IOException {
        return retriever.getList(readBuffer);
    }

    public <T> List<T> readList(Translator<T> translator) throws IOException {
        return translator.readList(readBuffer);
    }

    /**
     * Writes go to the buffered stream, and nothing is sent until handle() flushes after the
     * handler returns.
     */
    public <T> void write(Translator<T> translator, T value) throws IOException {
        translator.write(outputStream, value);
    }

    public <T> void writeList(Translator<T> translator, List<T> values) throws IOException {
        translator.writeList(outputStream, values);
    }
}

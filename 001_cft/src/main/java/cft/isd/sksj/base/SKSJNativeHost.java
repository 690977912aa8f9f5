package cft.isd.sksj.base;

import com.taltavia.isd.sksj.core.SKSJObject;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Native messaging host: reads framed JSON messages from stdin, passes each to SKSJObject.invoke
 * and writes the answer back framed the same way. A frame is a 4-byte length in native byte order
 * followed by that many bytes of UTF-8 JSON.
 */
public class SKSJNativeHost
{
    public static void main(String[] args) throws IOException
    {
        // Only frames go to stdout; the component's progress lines go to stderr.
        OutputStream out = new FileOutputStream(FileDescriptor.out);
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.err), true));

        SKSJObject sksjObject = new SKSJObject();
        sksjObject.init();
        try
        {
            DataInputStream in = new DataInputStream(System.in);
            byte[] message;
            while ((message = readFrame(in)) != null)
            {
                writeFrame(out, sksjObject.invoke(new String(message, StandardCharsets.UTF_8)));
            }
        }
        finally
        {
            sksjObject.destroy();
        }
        // JavaFX threads stay alive (implicit exit is off), so the process is ended here.
        System.exit(0);
    }

    private static byte[] readFrame(DataInputStream in) throws IOException
    {
        byte[] header = new byte[4];
        try
        {
            in.readFully(header);
        }
        catch (EOFException end)
        {
            return null;
        }
        byte[] message = new byte[ByteBuffer.wrap(header).order(ByteOrder.nativeOrder()).getInt()];
        in.readFully(message);
        return message;
    }

    private static void writeFrame(OutputStream out, String json) throws IOException
    {
        byte[] message = json.getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(message.length).array());
        out.write(message);
        out.flush();
    }

    private SKSJNativeHost() {}
}

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One resource archive of the game data, read whole on first use: the file "/name.dat" holds a
 * 16-bit record count, a 32-bit end offset per record, then the records one after another.
 */
public final class ResourceCache {
    byte[] data;
    int[] start;
    int[] end;

    void open(String name) {
        if (data != null) {
            return;
        }
        InputStream in = ResourceCache.class.getResourceAsStream("/" + name + ".dat");
        if (in == null) {
            throw new RuntimeException("missing game data " + name);
        }
        try {
            DataInputStream din = new DataInputStream(in);
            int count = din.readUnsignedShort();
            start = new int[count];
            end = new int[count];
            int header = 2 + 4 * count;
            int previous = header;
            for (int i = 0; i < count; i++) {
                start[i] = previous;
                end[i] = din.readInt();
                previous = end[i];
            }
            byte[] all = new byte[previous];
            din.readFully(all, header, previous - header);
            din.close();
            data = all;
        } catch (IOException e) {
            throw new RuntimeException("bad game data " + name);
        }
    }

    /** Record n whole, or an empty record past the end. */
    byte[] record(int n) {
        byte[] out = new byte[n < start.length ? end[n] - start[n] : 0];
        System.arraycopy(data, n < start.length ? start[n] : 0, out, 0, out.length);
        return out;
    }
}

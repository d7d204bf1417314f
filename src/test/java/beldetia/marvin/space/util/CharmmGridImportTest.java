/*
 * Tests CharmmGridImport against grid files built in memory. gridFile writes three length-framed
 * records in either byte order: a header, a 48-byte block of zeros, and the values. importGrid
 * runs the importer with a progress sink. The tests check the decoded geometry and values, that
 * malformed files raise IOException, and the byte count.
 */
package beldetia.marvin.space.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import beldetia.marvin.modules.mprop.VolumetricData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class CharmmGridImportTest {

    /**
     * Keeps every progress value reported, so a test can check the last one.
     */
    public static class Progress {
        public List<Integer> values = new ArrayList<Integer>();

        public void setProgress(int value) {
            values.add(value);
        }
    }

    /** A grid file whose value at (x, y, z) is x * 100 + y * 10 + z, written x slowest, z fastest. */
    private static byte[] gridFile(ByteOrder order, int nclx, int ncly, int nclz, boolean withValues) {
        int valueCount = withValues ? nclx * ncly * nclz : 0;
        // The buffer size follows the records: 4+44+4 bytes for the header, 4+48+4 for the zero
        // block, and 4+4n+4 for n float values.
        ByteBuffer buf = ByteBuffer.allocate(52 + 56 + 8 + 4 * valueCount).order(order);
        buf.putInt(44).putInt(nclx).putInt(ncly).putInt(nclz);
        buf.putDouble(0.5).putDouble(1.0).putDouble(2.0).putDouble(3.0).putInt(44);
        buf.putInt(48).position(buf.position() + 48);
        buf.putInt(48).putInt(4 * valueCount);
        for (int i = 0; i < valueCount; i++) {
            // Decodes i with z varying fastest; for a 2x3x4 grid, i=23 gives z=3, y=2, x=1 and the
            // value 123.
            int z = i % nclz;
            int y = i / nclz % ncly;
            int x = i / nclz / ncly;
            buf.putFloat(x * 100 + y * 10 + z);
        }
        buf.putInt(4 * valueCount);
        return buf.array();
    }

    private static VolumetricData importGrid(byte[] file, Object progress) throws IOException {
        CharmmGridImport importer = new CharmmGridImport(new ByteArrayInputStream(file));
        importer.setProgressBar(progress);
        VolumetricData vData = new VolumetricData();
        importer.readVolumetricData(vData);
        return vData;
    }

    private static void assertImported(ByteOrder order) throws IOException {
        Progress progress = new Progress();
        VolumetricData vData = importGrid(gridFile(order, 2, 3, 4, true), progress);
        // The importer is expected to report the point counts in reverse order, so 2, 3, 4 becomes
        // 4, 3, 2.
        assertArrayEquals(new int[]{4, 3, 2}, vData.size);
        assertArrayEquals(new float[]{0.5f, 0.5f, 0.5f}, vData.step, 0f);
        // Each origo entry is expected to be the header value minus half the extent, e.g. origo[0]
        // = 1.0 - (2-1)*0.5/2 = 0.75, using nclx = 2.
        assertArrayEquals(new float[]{1.0f - 0.25f, 2.0f - 0.5f, 3.0f - 0.75f}, vData.origo, 1e-6f);
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 3; y++) {
                for (int z = 0; z < 4; z++) {
                    // The file writes x slowest, so this checks that the importer stores each
                    // value at grid[z][y][x].
                    assertEquals(x * 100 + y * 10 + z, vData.grid[z][y][x], 0f);
                }
            }
        }
        assertEquals(Integer.valueOf(99), progress.values.get(progress.values.size() - 1));
    }

    @Test
    public void importsLittleEndianGrid() throws IOException {
        assertImported(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void importsBigEndianGrid() throws IOException {
        assertImported(ByteOrder.BIG_ENDIAN);
    }

    @Test
    public void rejectsBadFiles() {
        // A zero-point axis and 1000^3 points should be rejected from the header alone, so no
        // values are written. The header cut 20 bytes into the zero block must fail too, and none
        // of the three may leave a grid behind.
        byte[] zeroSize = gridFile(ByteOrder.LITTLE_ENDIAN, 2, 0, 4, false);
        byte[] tooLarge = gridFile(ByteOrder.LITTLE_ENDIAN, 1000, 1000, 1000, false);
        byte[] truncatedHeader = Arrays.copyOf(gridFile(ByteOrder.LITTLE_ENDIAN, 2, 3, 4, true), 52 + 4 + 20);
        for (byte[] file : Arrays.asList(zeroSize, tooLarge, truncatedHeader)) {
            VolumetricData vData = new VolumetricData();
            try {
                new CharmmGridImport(new ByteArrayInputStream(file)).readVolumetricData(vData);
                fail("IOException expected");
            } catch (IOException expected) {
                assertNull(vData.grid);
            }
        }
        // The cut falls 10 bytes into the values, two and a half floats, so the failure comes
        // while reading the grid.
        byte[] truncatedGrid = Arrays.copyOf(gridFile(ByteOrder.LITTLE_ENDIAN, 2, 3, 4, true), 52 + 56 + 4 + 10);
        try {
            importGrid(truncatedGrid, new Progress());
            fail("IOException expected");
        } catch (IOException expected) {
        }
    }

    @Test
    public void countsBytes() throws IOException {
        // getByteCount is expected to report the full stream length.
        assertEquals(1234, new CharmmGridImport(new ByteArrayInputStream(new byte[1234])).getByteCount());
    }
}

/*
 * Reads a CHARMm grid file from a stream of Fortran-style binary records and fills a
 * VolumetricData with its dimensions, spacing, origin and float values. readVolumetricData drives
 * the read. It settles the byte order from the first int, then reads the header values and skips
 * the remaining header bytes, and finally fills the grid slice by slice. All multi-byte values
 * pass through one reader per type, and each reader assembles bytes from readByte in the current
 * byteOrder. An optional progress object is driven by reflection, and any failure simply turns
 * progress reporting off.
 */
package beldetia.marvin.space.util;

import beldetia.marvin.modules.mprop.VolumetricData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Imports a CHARMm grid file into a <code>VolumetricData</code> object.
 *
 */
public class CharmmGridImport {
    /**
     * Byte widths of the binary types. The float width also sets the grid record size and the
     * header skip length.
     */
    public static final int FLOAT_BYTE_COUNT = 4;
    public static final int DOUBLE_BYTE_COUNT = 8;
    public static final int INTEGER_BYTE_COUNT = 4;

    /**
     * These labels only name the type being read in the end-of-file error message.
     */
    private static String integerType = "integer";
    private static String longType = "long";
    private static String floatType = "float";
    private static String doubleType = "double";

    /**
     * Scratch buffers reused by every read. fourBytes is shared by readInt and readFloat, so each
     * value must be decoded before the next read overwrites it.
     */
    byte[] fourBytes = new byte[FLOAT_BYTE_COUNT];
    byte[] eightBytes = new byte[DOUBLE_BYTE_COUNT];
    /**
     * Starts as little endian and is switched at most once, by the first check in
     * readVolumetricData, before any other value is decoded.
     */
    ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
    DataInputStream input;

    /**
     * Stays null when no usable progress object is set, and every updateProgress call is then a
     * no-op.
     */
    Object progressBar;
    Method setProgressMethod;

    public CharmmGridImport(InputStream inputStream) {
        input = new DataInputStream(inputStream);
    }

    /**
     * Gets number of bytes in the input stream.
     * @return   The number of bytes in the input stream.
     * @exception  IOException
     */
    public int getByteCount() throws IOException {
        // Reads and discards all remaining bytes, so calling this before readVolumetricData on the
        // same instance leaves nothing to read.
        int result = 0;
        while (input.read() != -1) {
            result++;
        }
        return result;
    }

    public void setProgressBar(Object jprg) {
        try {
            // Any object with a public setProgress(int) is accepted. A null argument or a missing
            // method ends in the catch, which disables progress.
            setProgressMethod = jprg.getClass().getMethod("setProgress", int.class);
            progressBar = jprg;
        } catch (Exception ex) {
            progressBar = null;
        }
    }

    private void updateProgress(int val) {
        try {
            if (progressBar != null) {
                // A failed invocation drops the progress object, so later updates are skipped
                // instead of failing again.
                setProgressMethod.invoke(progressBar, val);
            }
        } catch (Exception ex) {
            progressBar = null;
        }
    }

    /**
     * The header int has already been read as little endian when it is checked, and it is
     * discarded either way; only later reads use the switched order.
     */
    public void readVolumetricData(VolumetricData vData) throws IOException {
        // the first int decides the byte order
        if (readInt() != 44) {
            // try big endian
            byteOrder = ByteOrder.BIG_ENDIAN;
        }
        // The file gives NCLX, NCLY and NCLZ in that order, and they are stored reversed: size[2]
        // is X and size[0] is Z.
        vData.size[2] = readInt();
        System.out.println("NCLX=" + vData.size[2]);
        vData.size[1] = readInt();
        System.out.println("NCLY=" + vData.size[1]);
        vData.size[0] = readInt();
        System.out.println("NCLZ=" + vData.size[0]);
        if (vData.size[0] <= 0 || vData.size[1] <= 0 || vData.size[2] <= 0) {
            throw new IOException("Invalid grid size.");
        }
        // the grid is stored in a single Fortran record whose length is an int
        long gridByteCount = (long) FLOAT_BYTE_COUNT * vData.size[0] * vData.size[1] * vData.size[2];
        if (gridByteCount > Integer.MAX_VALUE) {
            throw new IOException("Invalid grid size.");
        }
        double step = readDouble();
        System.out.println("DCEL=" + step);
        vData.step[0] = (float) step;
        vData.step[1] = (float) step;
        vData.step[2] = (float) step;
        double bcent = readDouble();
        // Each origin is the box centre minus half the span between the first and last points.
        // With NCLX=5, DCEL=0.5 and XBCEN=10, this gives 10 - 0.5*4/2 = 9.0.
        vData.origo[0] = (float) (bcent - step * (vData.size[2] - 1) / 2);
        System.out.println("XBCEN=" + bcent);
        bcent = readDouble();
        vData.origo[1] = (float) (bcent - step * (vData.size[1] - 1) / 2);
        System.out.println("YBCEN=" + bcent);
        bcent = readDouble();
        vData.origo[2] = (float) (bcent - step * (vData.size[0] - 1) / 2);
        System.out.println("ZBCEN=" + bcent);

        // This closes the header record; the next readInt opens the record whose 48 bytes are
        // skipped unread.
        readInt();
        updateProgress(5);
        readInt();
        // skip 12 * 4 bytes of header data
        for (int i = 0; i < 12 * FLOAT_BYTE_COUNT; i++) {
            if (input.read() == -1) {
                throw new IOException("End of file reached.");
            }
        }
        readInt();
        updateProgress(10);
        // read Fortran block start, should be NCLX*NCLY*NCLZ*FLOAT_BYTE_COUNT 
        int gridBlockSize = readInt();
        // A mismatch is only reported. Reading continues with the sizes from the header, so a
        // short record ends in an end-of-file IOException from readByte.
        if (gridBlockSize != FLOAT_BYTE_COUNT * vData.size[2] * vData.size[1] * vData.size[0]) {
            System.out.println("Warning: grid size mismatch.");
            System.out.println("Required number of bytes is NCLX * NCLY * NCLZ * " +
                    FLOAT_BYTE_COUNT + " = " +
                    FLOAT_BYTE_COUNT * vData.size[2] * vData.size[1] * vData.size[0]);
            System.out.println("Number of bytes given: " + gridBlockSize);
        }

        vData.grid = new float[vData.size[0]][vData.size[1]][vData.size[2]];
        float progressStep = 90f / vData.size[2];
        for (int slice = 0; slice < vData.size[2]; slice++) {
            for (int row = 0; row < vData.size[1]; row++) {
                for (int col = 0; col < vData.size[0]; col++) {
                    // col varies fastest in the file, so values are read with Z innermost and X
                    // outermost, matching grid[z][y][x].
                    vData.grid[col][row][slice] = readFloat();
                }
            }
            updateProgress(10 + (int) (slice * progressStep));
        }
        // Consumes the record end marker that follows the grid data; closing the stream afterwards
        // means the instance cannot read again.
        readInt();
        updateProgress(99);
        input.close();
    }

    /**
     * Fills grid[i][j][k] with loop bounds taken from the sizes of the chosen slow, medium and
     * fast axes. Each flag picks whether that index runs upward from 0 or downward from size-1, so
     * values arrive in the reverse order along that axis.
     */
    private void readGrid(VolumetricData vData, int slowAxis, int mediumAxis, int fastAxis,
                          boolean slowIncr, boolean mediumIncr, boolean fastIncr)
            throws IOException {
        if (slowIncr) {  // direct order along slow axis
            for (int i = 0; i < vData.size[slowAxis]; i++) {
                if (mediumIncr) { // direct order along medium axis
                    for (int j = 0; j < vData.size[mediumAxis]; j++) {
                        if (fastIncr) { // direct order along fast axis
                            for (int k = 0; k < vData.size[fastAxis]; k++) {
                                vData.grid[i][j][k] = readFloat();
                            }
                        } else {                        // descending order along fast axis
                            for (int k = vData.size[fastAxis] - 1; k >= 0; k--) {
                                vData.grid[i][j][k] = readFloat();
                            }
                        }
                    }
                } else {   // descending order along medium axis
                    for (int j = vData.size[mediumAxis] - 1; j >= 0; j--) {
                        if (fastIncr) {  // direct order along fast axis
                            for (int k = 0; k < vData.size[fastAxis]; k++) {
                                vData.grid[i][j][k] = readFloat();
                            }
                        } else {                         // descending order along fast axis
                            for (int k = vData.size[fastAxis] - 1; k >= 0; k--) {
                                vData.grid[i][j][k] = readFloat();
                            }
                        }
                    }
                }
            }
        } else {          // descending order along slow axis
            for (int i = vData.size[slowAxis] - 1; i >= 0; i--) {
                if (mediumIncr) {  // direct order along medium axis
                    for (int j = 0; j < vData.size[mediumAxis]; j++) {
                        if (fastIncr) {  // direct order along fast axis
                            for (int k = 0; k < vData.size[fastAxis]; k++) {
                                vData.grid[i][j][k] = readFloat();
                            }
                        } else {                         // descending order along fast axis
                            for (int k = vData.size[fastAxis] - 1; k >= 0; k--) {
                                vData.grid[i][j][k] = readFloat();
                            }
                        }
                    }
                } else {                          // descending order along medium axis
                    for (int j = vData.size[mediumAxis] - 1; j >= 0; j--) {
                        if (fastIncr) {                   // direct order along fast axis
                            for (int k = 0; k < vData.size[fastAxis]; k++) {
                                vData.grid[i][j][k] = readFloat();
                            }
                        } else {                          // descending order along fast axis
                            for (int k = vData.size[fastAxis] - 1; k >= 0; k--) {
                                vData.grid[i][j][k] = readFloat();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each reader pulls its bytes one at a time through readByte, then decodes them with
     * ByteBuffer in the current byteOrder.
     */
    private int readInt() throws IOException {
        for (int i = 0; i < INTEGER_BYTE_COUNT; i++) {
            fourBytes[i] = readByte(integerType);
        }
        return ByteBuffer.wrap(fourBytes).order(byteOrder).getInt();
    }

    /**
     * Uses the eight-byte buffer like readDouble but decodes it as a signed long.
     */
    private long readLong() throws IOException {
        for (int i = 0; i < DOUBLE_BYTE_COUNT; i++) {
            eightBytes[i] = readByte(longType);
        }
        return ByteBuffer.wrap(eightBytes).order(byteOrder).getLong();
    }

    private float readFloat() throws IOException {
        for (int i = 0; i < FLOAT_BYTE_COUNT; i++) {
            fourBytes[i] = readByte(floatType);
        }
        return ByteBuffer.wrap(fourBytes).order(byteOrder).getFloat();
    }

    private double readDouble() throws IOException {
        for (int i = 0; i < DOUBLE_BYTE_COUNT; i++) {
            eightBytes[i] = readByte(doubleType);
        }
        return ByteBuffer.wrap(eightBytes).order(byteOrder).getDouble();
    }

    /**
     * Turns the stream's -1 into an IOException that names the value type, so a truncated file
     * fails instead of yielding a partial value; the cast maps 128 to 255 onto negative bytes.
     */
    private byte readByte(String dataType) throws IOException {
        int readVal = input.read();
        if (readVal == -1) {
            throw new IOException("Error reading " + dataType + ": end of file reached.");
        } else {
            return (byte) readVal;
        }
    }

}

/*
 * Reads the CHARMm grid file named by the first argument twice: once only to print its byte count,
 * then again to import it into a VolumetricData while printing progress. It then prints the grid's
 * size, step and origin, and the smallest and largest grid values.
 */
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.util.CharmmGridImport;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Imports a CHARMm grid file and prints what it reads.
 * Usage: java -cp target/classes examples/ReadCharmmGrid.java potential.grd
 */
public class ReadCharmmGrid {

    public static class Progress {
        public void setProgress(int percent) {
            System.out.println("progress: " + percent + "%");
        }
    }

    public static void main(String[] args) throws IOException {
        // This stream only supplies the byte count and is closed before the import opens a fresh
        // stream at the start of the file.
        try (FileInputStream in = new FileInputStream(args[0])) {
            System.out.println("bytes: " + new CharmmGridImport(in).getByteCount());
        }
        VolumetricData vData = new VolumetricData();
        CharmmGridImport importer = new CharmmGridImport(new FileInputStream(args[0]));
        importer.setProgressBar(new Progress());
        importer.readVolumetricData(vData);

        // Starting from the infinities lets the first grid value replace both bounds.
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (float[][] plane : vData.grid) {
            for (float[] row : plane) {
                for (float value : row) {
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
            }
        }
        System.out.println("size: " + Arrays.toString(vData.size));
        System.out.println("step: " + Arrays.toString(vData.step));
        System.out.println("origo: " + Arrays.toString(vData.origo));
        System.out.println("min: " + min + ", max: " + max);
    }
}

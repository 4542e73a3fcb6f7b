package mcdr;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import mcdr.sequence.impl.SequenceMotionWordsDTW;

import sampledata.SampleDataGenerator;

/**
 * Sample data for the tests: generated once into the working directory, which the build sets to
 * target/sample-data, where the programs find it at the paths they name.
 */
public final class SampleData {

    /** A program's main method. */
    public interface Main {
        void run() throws Exception;
    }

    public static final String PKU = "y:/datasets/mocap/PKU-MMD/";

    public static final String HDM05 = "y:/datasets/mocap/hdm05/";

    private static boolean generated;

    /** Text stream of one data record: the key line and the line of words separated by spaces. */
    public static BufferedReader record(String locator, String words) {
        return new BufferedReader(new StringReader("#objectKey messif.objects.keys.AbstractObjectKey " + locator + "\n" + words.replace(' ', ';') + "\n"));
    }

    /** DTW sequence of hard words with the given locator, read as the programs read it. */
    public static SequenceMotionWordsDTW sequence(String locator, String ids) {
        try {
            return new SequenceMotionWordsDTW(record(locator, ids));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private SampleData() {
    }

    public static synchronized void generate() throws IOException {
        if (!generated) {
            SampleDataGenerator.main(new String[]{"."});
            generated = true;
        }
    }

    /** Runs the program and returns what it printed. */
    public static String run(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    public static List<String> lines(String path) throws IOException {
        return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
    }

    /** Locators of the records of a data file. */
    public static List<String> locators(String path) throws IOException {
        return lines(path).stream().filter(l -> l.startsWith("#objectKey ")).map(l -> l.substring(l.lastIndexOf(' ') + 1)).collect(java.util.stream.Collectors.toList());
    }

    /** The only file in the folder whose name ends with the suffix. */
    public static Path file(String folder, String suffix) throws IOException {
        try (java.util.stream.Stream<Path> files = Files.list(Paths.get(folder))) {
            List<Path> found = files.filter(p -> p.getFileName().toString().endsWith(suffix)).collect(java.util.stream.Collectors.toList());
            if (found.size() != 1) {
                throw new AssertionError("expected one file *" + suffix + " in " + folder + ", found " + found);
            }
            return found.get(0);
        }
    }

}

/*
 * Tests run the simulator's main class in a JVM of its own on a random 3000-base FASTA and check
 * the files it leaves in a temporary folder, each looked up as "s_" plus a suffix. writeFasta also
 * stores the generated sequence in reference, so the error-free test must call it, through
 * simulate, before comparing against that field. simulate adds the shared arguments (read length
 * 50, coverage 4, name s) and requires an empty stderr, while run returns stderr so the argument
 * tests can match messages. The last test calls TestGenerator's two sort methods directly on a
 * hand-built read file.
 */
package at.melvenex.super_seth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import at.melvenex.super_seth.io.MutatedGenomeMapper;

/**
 * Runs the simulator as the command line does. The genome is larger than maxBuffSize, so every
 * file is read and written window by window.
 */
public class MainTest {

    /**
     * With maxBuffSize 500 this genome, about 3043 bytes with line breaks, spans at least seven
     * windows.
     */
    private static final int GENOME_LENGTH = 3000;
    private static final String HEADER = ">test genome";
    /**
     * Every file a full run must leave.
     */
    private static final String[] SUFFIXES = {"RefMutSeq", "RefMutSeqInt", "RefReads", "RefReadsInt",
            "DenovoReadsInt", "Coverage", "log"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Must run before PropertyReader reads the file, once per JVM. */
    @BeforeClass
    public static void smallBuffer() throws IOException {
        // Written to the working directory, where it is expected to be read.
        Files.writeString(new File("ngss.properties").toPath(), "maxBuffSize=500\n");
    }

    /**
     * Empty until writeFasta fills it.
     */
    private String reference = "";

    private File writeFasta(String... extraLines) throws IOException {
        StringBuilder seq = new StringBuilder();
        // The fixed seed gives the same sequence on each call, so a later writeFasta in one test
        // leaves reference unchanged.
        Random random = new Random(42);
        for (int i = 0; i < GENOME_LENGTH; i++)
            seq.append("ACGT".charAt(random.nextInt(4)));
        reference = seq.toString();
        StringBuilder fasta = new StringBuilder(HEADER + "\n");
        // 70 bases a line: 3000 bases give 42 full lines and one of 60.
        for (int i = 0; i < GENOME_LENGTH; i += 70)
            fasta.append(reference, i, Math.min(i + 70, GENOME_LENGTH)).append('\n');
        // Extra lines follow the sequence, so a line beginning with '>' starts a second record.
        for (String line : extraLines)
            fasta.append(line).append('\n');
        File file = tmp.newFile();
        Files.writeString(file.toPath(), fasta);
        return file;
    }

    /** Runs Main in a JVM of its own, since an error ends that JVM, and gives what it printed on stderr. */
    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        // stderr is read to its end before waitFor, so the child can't block on a full pipe;
        // stdout is discarded for the same reason.
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String printed = new String(process.getErrorStream().readAllBytes());
        process.waitFor();
        return printed;
    }

    private List<String> lines(File out, String suffix) throws IOException {
        return Files.readAllLines(new File(out, "s_" + suffix).toPath());
    }

    /**
     * An empty line splits to one empty part, and parseLong then throws.
     */
    private static long[] values(String line) {
        String[] parts = line.split(",");
        long[] values = new long[parts.length];
        for (int i = 0; i < parts.length; i++)
            values[i] = Long.parseLong(parts[i]);
        return values;
    }

    /** The value lines of a position file, by read id. */
    private Map<Integer, long[]> positions(File out, String suffix) throws IOException {
        List<String> lines = lines(out, suffix);
        Map<Integer, long[]> byId = new HashMap<>();
        // Lines come in pairs, a header then values; substring(1) drops the first char and the id
        // is the text before the first space, so "@7 x" gives 7.
        for (int i = 0; i < lines.size(); i += 2)
            byId.put(Integer.parseInt(lines.get(i).substring(1).split(" ")[0]), values(lines.get(i + 1)));
        return byId;
    }

    private File simulate(String... rates) throws Exception {
        File out = new File(tmp.getRoot(), "out");
        List<String> args = new ArrayList<>(List.of("-i", writeFasta().getPath(), "-o", out.getPath(),
                "-l", "50", "-c", "4", "-n", "s"));
        args.addAll(List.of(rates));
        // Any message on stderr, even a warning, fails the run.
        assertEquals("", run(args.toArray(new String[0])));
        return out;
    }

    @Test
    public void fullRunWritesConsistentFiles() throws Exception {
        File out = simulate();
        for (String suffix : SUFFIXES)
            assertTrue(suffix, new File(out, "s_" + suffix).isFile());

        List<String> mutated = lines(out, "RefMutSeq");
        assertEquals(HEADER, mutated.get(0));
        int length = mutated.get(1).length();
        // One comma-separated value per base of the mutated sequence.
        assertEquals(length, values(lines(out, "RefMutSeqInt").get(0)).length);

        // Float division then rounding: a length of 3000 gives 3000 / 50 * 4 = 240 reads.
        int reads = Math.round(length / 50f * 4);
        List<String> fastq = lines(out, "RefReads");
        // Four FASTQ lines per read, ids in order from 0, with bases and quality of equal length.
        assertEquals(4 * reads, fastq.size());
        for (int id = 0; id < reads; id++) {
            assertEquals("@" + id, fastq.get(4 * id));
            assertEquals(fastq.get(4 * id + 1).length(), fastq.get(4 * id + 3).length());
        }

        List<String> coverage = lines(out, "Coverage");
        assertEquals(length, coverage.size());
        long covered = 0;
        for (String line : coverage)
            covered += values(line)[0];
        // Each read of 50 bases adds 50 to the first coverage column: 240 reads sum to 12000.
        assertEquals(50L * reads, covered);

        List<String> log = lines(out, "log");
        // Matches PropertyLogger's "key: value" line format.
        assertTrue(log.toString(), log.contains("Read number: " + reads));
        assertTrue(log.toString(), log.contains("Reference length: " + length));
    }

    @Test(timeout = 60000)
    public void errorFreeReadsMatchTheReferenceAcrossWindows() throws Exception {
        // With no mutation and no read error, the mutated sequence is the reference and each read
        // is the reference at its positions.
        File out = simulate("-m", "0", "-r", "0");
        assertEquals(reference, lines(out, "RefMutSeq").get(1));
        List<String> fastq = lines(out, "RefReads");
        Map<Integer, long[]> refPositions = positions(out, "RefReadsInt");
        Map<Integer, long[]> denovoPositions = positions(out, "DenovoReadsInt");
        assertEquals(fastq.size() / 4, refPositions.size());
        for (int id = 0; id < fastq.size() / 4; id++) {
            StringBuilder expected = new StringBuilder();
            // Positions index the reference string, so any negative or out-of-range value throws
            // here.
            for (long position : refPositions.get(id))
                expected.append(reference.charAt((int) position));
            assertEquals(expected.toString(), fastq.get(4 * id + 1));
            assertArrayEquals(refPositions.get(id), denovoPositions.get(id));
        }

        // The positions are also read with a line break after each value, the last one included.
        File positionFile = new File(out, "s_RefMutSeqInt");
        String positionLine = lines(out, "RefMutSeqInt").get(0);
        Files.writeString(positionFile.toPath(), positionLine.replace(",", ",\n"));
        // Buffer of 500 values; mapping at 2900 takes the last 100 positions in one window.
        MutatedGenomeMapper mapper = new MutatedGenomeMapper(positionFile, 500);
        mapper.init(new File(out, "s_RefMutSeq"));
        mapper.mapNext(GENOME_LENGTH - 100);
        for (long position = GENOME_LENGTH - 100; position < GENOME_LENGTH; position++)
            assertEquals(position, mapper.getLong(position));
        mapper.close();
    }

    @Test
    public void insertFlagsAreRewrittenToTheMutatedLength() throws Exception {
        // Half the bases mutated, at the default read error.
        File out = simulate("-m", "0.5");
        long length = lines(out, "RefMutSeq").get(1).length();
        long[] positions = values(lines(out, "RefMutSeqInt").get(0));
        int flags = 0;
        for (long position : positions) {
            // The flag is minus the mutated length plus 10, e.g. -3110 for a length of 3100; every
            // other value must stay inside the reference.
            if (position == -(length + 10))
                flags++;
            else
                assertTrue(String.valueOf(position), Math.abs(position) < GENOME_LENGTH);
        }
        assertTrue(flags > 0);
    }

    @Test
    public void helpAndArgumentErrorsWriteNothing() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        String input = writeFasta().getPath();
        String missing = new File(tmp.getRoot(), "missing.fa").getPath();

        // -h is treated as an argument error even with valid input and output.
        String help = run("-h", "-i", input, "-o", out.getPath());
        assertTrue(help, help.contains("Invalid Arguments!") && help.contains("Show help"));
        String noOutput = run("-i", input);
        assertTrue(noOutput, noOutput.contains("Invalid Arguments!") && noOutput.contains("Output folder"));
        // The path is printed as given, so the message is matched with the same string.
        String notFound = run("-i", missing, "-o", out.getPath());
        assertTrue(notFound, notFound.contains("File not found! " + missing + " does not exist!"));
        assertTrue(notFound, notFound.contains("Show help"));

        // The only entry left in the root is the FASTA from writeFasta.
        assertFalse(out.exists());
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test
    public void rejectsBadRatesLongReadsAndMultiFasta() throws Exception {
        String input = writeFasta().getPath();
        String out = new File(tmp.getRoot(), "out").getPath();
        assertTrue(run("-i", input, "-o", out, "-m", "2")
                .contains("ERROR: Mutation rate must be between 0.0 and 1.0."));
        assertTrue(run("-i", input, "-o", out, "-r", "-1")
                .contains("ERROR: Read error must be between 0.0 and 1.0."));
        // With maxBuffSize 500, a read length of 250 is expected to be rejected.
        assertTrue(run("-i", input, "-o", out, "-l", "250")
                .contains("ERROR: Read length must not exceed maxBuffSize. Please change the config file."));
        // Adds a second record after the genome.
        String multi = writeFasta(">second", "ACGT").getPath();
        assertTrue(run("-i", multi, "-o", out, "-l", "50")
                .contains("ERROR: Multi fasta files not supported as input."));
    }

    @Test
    public void sortFilesOrderReadsAcrossChunks() throws Exception {
        // Runs of consecutive ids, each larger than the buffer, out of order. Odd ids have a quality
        // line that begins with '@'.
        int[][] runs = {{20, 40}, {0, 20}, {40, 60}};
        // Ids 20 to 59 give 48-byte records, so each run of 20 takes 960 bytes, more than the
        // buffer.
        StringBuilder unsorted = new StringBuilder();
        for (int[] range : runs)
            for (int id = range[0]; id < range[1]; id++)
                unsorted.append(record(id));
        File reads = tmp.newFile("reads");
        Files.writeString(reads.toPath(), unsorted);

        // sortFile_old is expected to write its result to the path plus "_temp", while sortFile
        // rewrites the file itself.
        new TestGenerator().sortFile_old(reads.getPath());

        StringBuilder sorted = new StringBuilder();
        for (int id = 0; id < 60; id++)
            sorted.append(record(id));
        assertEquals(sorted.toString(), Files.readString(new File(reads.getPath() + "_temp").toPath()));
        new TestGenerator().sortFile(reads.getPath());
        assertEquals(sorted.toString(), Files.readString(reads.toPath()));
    }

    private static String record(int id) {
        // Odd ids get a quality line starting with '@', so a sorter keyed on '@' at line start
        // must not treat it as a header.
        return "@" + id + "\nACGTACGTACGTACGTACGT\n+\n" + (id % 2 == 0 ? ":" : "@") + ":::::::::::::::::::\n";
    }
}

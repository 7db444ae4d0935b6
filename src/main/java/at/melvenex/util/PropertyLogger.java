package at.melvenex.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the settings and results of one run, in the order they were recorded, and writes them to
 * a log file. Singleton, so every part of a run shares one record.
 */
public class PropertyLogger {

    private static final String OUTPUT_FOLDER = "Output folder";
    private static final String MUTATION_RATE = "Mutation rate";
    private static final String READ_ERROR = "Read error";
    private static final String REF_MUT_SEQ = "RefMutSeq path";
    private static final String REF_MUT_SEQ_INT = "RefMutSeqInt path";
    private static final String REF_READS = "RefReads path";
    private static final String REF_READS_INT = "RefReadsInt path";
    private static final String DENOVO_READS_INT = "DenovoReadsInt path";
    private static final String COVERAGE = "Coverage path";
    private static final String REFERENCE_LENGTH = "Reference length";
    private static final String READ_NUMBER = "Read number";

    private static PropertyLogger instance;

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    private PropertyLogger() {
    }

    public static PropertyLogger getInstance() {
        if (instance == null)
            instance = new PropertyLogger();
        return instance;
    }

    /**
     * Starts a fresh record for a run that writes into the given folder.
     */
    public void init(String outputFolderPath) {
        values.clear();
        values.put(OUTPUT_FOLDER, outputFolderPath);
    }

    /**
     * Writes one "key: value" line for every recorded value.
     */
    public void writeLog(File logFile) throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile))) {
            for (Map.Entry<String, Object> entry : values.entrySet())
                writer.println(entry.getKey() + ": " + entry.getValue());
        }
    }

    public void logMutationRate(double mutationRate) {
        values.put(MUTATION_RATE, mutationRate);
    }

    public double getMutationRate() {
        return (Double) values.get(MUTATION_RATE);
    }

    public void logReadError(double readError) {
        values.put(READ_ERROR, readError);
    }

    public double getReadError() {
        return (Double) values.get(READ_ERROR);
    }

    public void logRefMutSeqPath(File file) {
        values.put(REF_MUT_SEQ, file.getPath());
    }

    public String getRefMutSeqPath() {
        return (String) values.get(REF_MUT_SEQ);
    }

    public void logRefMutSeqIntPath(File file) {
        values.put(REF_MUT_SEQ_INT, file.getPath());
    }

    public String getRefMutSeqIntPath() {
        return (String) values.get(REF_MUT_SEQ_INT);
    }

    public void logRefReadsPath(File file) {
        values.put(REF_READS, file.getPath());
    }

    public String getRefReadsPath() {
        return (String) values.get(REF_READS);
    }

    public void logRefReadsIntPath(File file) {
        values.put(REF_READS_INT, file.getPath());
    }

    public String getRefReadsIntPath() {
        return (String) values.get(REF_READS_INT);
    }

    /**
     * The file of second mates. Null, since no option sets an insert size and reads are single.
     */
    public String getRefReadsMatePath() {
        return null;
    }

    public void logDenovoReadsIntPath(File file) {
        values.put(DENOVO_READS_INT, file.getPath());
    }

    public String getDenovoReadsIntPath() {
        return (String) values.get(DENOVO_READS_INT);
    }

    public void logCoveragePath(File file) {
        values.put(COVERAGE, file.getPath());
    }

    public String getCoveragePath() {
        return (String) values.get(COVERAGE);
    }

    /**
     * The largest insert size of read pairs. 0, since no option sets one: reads are single.
     */
    public int getInsertSizeMax() {
        return 0;
    }

    public void logReferenceLength(long referenceLength) {
        values.put(REFERENCE_LENGTH, referenceLength);
    }

    public void logReadNumber(int readNumber) {
        values.put(READ_NUMBER, readNumber);
    }
}

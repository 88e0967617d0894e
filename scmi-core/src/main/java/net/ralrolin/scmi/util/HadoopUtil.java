package net.ralrolin.scmi.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;

/**
 * Utility methods for working with Hadoop.
 */
public class HadoopUtil {

    /**
     * An eagerly created singleton wrapping the local file system and one shared Configuration.
     */
    private static final HadoopUtil instance = new HadoopUtil();
    private Configuration _conf;
    private LocalFileSystem _fs;


    private HadoopUtil() {
        _conf = new Configuration();
        _fs = new LocalFileSystem();
        // Both the checksummed LocalFileSystem and its raw file system get the configuration
        // before initialize is called.
        _fs.setConf(_conf);
        _fs.getRawFileSystem().setConf(_conf);
        try {
            // The instance is created statically, so a failure here aborts initialisation of the
            // class.
            _fs.initialize(URI.create("file:///"), _conf);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open the local file system.", e);
        }
    }

    public static HadoopUtil getInstance() {
        return instance;
    }

    public Configuration getConfiguration() {
        return _conf;
    }

    public FileSystem getFilesystem() {
        return _fs;
    }

    /**
     * Converts a sequence file into a sorted map file.
     *
     * @param fs          filesystem
     * @param conf        configuration
     * @param seqFileName input
     * @param mapFileName output
     * @param keyClass    key type
     * @param valueClass  value type
     * @throws IOException if an error occurs
     */
    public static void convertSequenceToMap(FileSystem fs,
                                            Configuration conf,
                                            String seqFileName,
                                            String mapFileName,
                                            Class<? extends WritableComparable> keyClass,
                                            Class<? extends Writable> valueClass) throws IOException {
        //noinspection unchecked
        SequenceFile.Sorter sorter = new SequenceFile.Sorter(fs, keyClass, valueClass, conf);
        Path[] inputSequenceFiles = {new Path(seqFileName)};

        // The sorted output goes to mapFileName/data, the data file name MapFile reads inside its
        // directory.
        File sortedOutput = new File(mapFileName, "data");

        // A leftover data file is deleted first through java.io.File, so mapFileName is taken as a
        // local path. If the delete fails, the conversion stops with an IOException.
        if (sortedOutput.exists() && !sortedOutput.delete()) {
            throw new IOException("Failed to delete " + sortedOutput.getPath());
        }
        // The flag true makes the sorter delete the input sequence file after sorting.
        sorter.sort(inputSequenceFiles, new Path(sortedOutput.getPath()), true);
        // MapFile.fix builds the index from the sorted data; false means a real run, not a dry
        // run. Its failures surface as RuntimeException.
        try {
            Path sortedOutputDir = new Path(mapFileName);
            //noinspection unchecked
            MapFile.fix(fs, sortedOutputDir, keyClass, valueClass, false, conf);
        } catch (Exception e) {
            throw new RuntimeException("Error while creating index for sequenceFile: " + seqFileName, e);
        }
    }

    /**
     * Converts a sequence file into a sorted map file.
     *
     * @param seqFileName input
     * @param mapFileName output
     * @param keyClass    key type
     * @param valueClass  value type
     * @throws IOException if an error occurs
     */
    public void convertSequenceToMap(String seqFileName, String mapFileName, Class<? extends WritableComparable> keyClass, Class<? extends Writable> valueClass) throws IOException {
        HadoopUtil.convertSequenceToMap(getFilesystem(), getConfiguration(), seqFileName, mapFileName, keyClass, valueClass);
    }


}

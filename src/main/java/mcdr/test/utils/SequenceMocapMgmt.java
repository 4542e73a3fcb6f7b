package mcdr.test.utils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import mcdr.sequence.SequenceMocap;

import messif.objects.util.StreamGenericAbstractObjectIterator;

/**
 * Manager of skeleton sequences, kept by their sequence ids.
 */
public class SequenceMocapMgmt {

    /**
     * Sequences by their sequence ids, in the order they were read.
     */
    private final Map<String, SequenceMocap<?>> sequences = new LinkedHashMap<>();

    /**
     * Creates a manager without any sequence.
     */
    public SequenceMocapMgmt() {
    }

    /**
     * Reads all sequences of a file; a sequence with the id of a sequence
     * already held replaces it.
     * @param sequenceClass class of the sequences in the file
     * @param fileName path of the file
     * @throws IllegalArgumentException if the class cannot be read from a stream
     * @throws IOException if the file cannot be opened
     */
    public void read(Class<? extends SequenceMocap<?>> sequenceClass, String fileName) throws IllegalArgumentException, IOException {
        StreamGenericAbstractObjectIterator<SequenceMocap<?>> iterator = new StreamGenericAbstractObjectIterator<>(sequenceClass, fileName);
        try {
            while (iterator.hasNext()) {
                SequenceMocap<?> sequence = iterator.next();
                sequences.put(sequence.getSequenceId(), sequence);
            }
        } finally {
            iterator.close();
        }
    }

    /**
     * @return the held sequences, in the order they were read
     */
    public Collection<SequenceMocap<?>> getSequences() {
        return Collections.unmodifiableCollection(sequences.values());
    }

    /**
     * @param sequenceId id of a sequence (the part of its locator before the first "_")
     * @return the sequence with the given id, or null if there is none
     */
    public SequenceMocap<?> getSequence(String sequenceId) {
        return sequences.get(sequenceId);
    }

}

package mcdr.preprocessing.transformation;

import mcdr.sequence.SequenceMocap;

/**
 * One step of preprocessing a skeleton sequence.
 *
 * @param <T> type of the converted sequences
 */
public interface SequenceMocapConvertor<T extends SequenceMocap<?>> {

    /**
     * @param sequence the sequence to convert; it may be changed
     * @return the converted sequence, with the locator of the given one
     */
    T convert(T sequence);

}

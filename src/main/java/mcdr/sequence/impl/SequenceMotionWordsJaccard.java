package mcdr.sequence.impl;

import java.util.HashMap;
import java.util.List;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.sequence.SequenceMotionWords;
import mcdr.test.utils.JaccardSequenceDist;

import messif.objects.LocalAbstractObject;

import smf.sequences.Sequence;

/**
 * Bag of motion words compared by the weighted Jaccard distance of {@link JaccardSequenceDist}.
 */
public class SequenceMotionWordsJaccard extends SequenceMotionWords<ObjectMotionWord> {

    private final boolean useTf;

    private final boolean useIdf;

    /**
     * IDF weights of the words, used when {@link #useIdf()} is set.
     */
    private HashMap<ObjectMotionWord, Float> idfMap;

    /**
     * @param objects the motion words
     * @param originalSequence sequence the words come from
     * @param offset position of the first word in the original sequence
     * @param storeOriginalSequence whether the original sequence's locator is kept
     * @param useTf whether the words are weighted by their frequency
     * @param useIdf whether the words are weighted by their IDF
     */
    public SequenceMotionWordsJaccard(List<ObjectMotionWord> objects, Sequence<?> originalSequence, int offset, boolean storeOriginalSequence, boolean useTf, boolean useIdf) {
        super(objects, originalSequence, offset, storeOriginalSequence);
        this.useTf = useTf;
        this.useIdf = useIdf;
    }

    /**
     * @return whether the words are weighted by their frequency
     */
    public boolean useTf() {
        return useTf;
    }

    /**
     * @return whether the words are weighted by their IDF
     */
    public boolean useIdf() {
        return useIdf;
    }

    /**
     * @return IDF weights of the words
     */
    public HashMap<ObjectMotionWord, Float> getIdfMap() {
        return idfMap;
    }

    /**
     * @param idfMap IDF weights of the words
     */
    public void setIdfMap(HashMap<ObjectMotionWord, Float> idfMap) {
        this.idfMap = idfMap;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public float getDistance(LocalAbstractObject obj) {
        return new JaccardSequenceDist<List<ObjectMotionWord>>().getDistance(this, (Sequence) obj);
    }

}

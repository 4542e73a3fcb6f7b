package mcdr.sequence.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndex;
import mcdr.test.utils.CosineSequenceDist;

import messif.objects.LocalAbstractObject;

import smf.sequences.Sequence;

/**
 * Bag of motion words compared by the cosine distance of {@link CosineSequenceDist}.
 * The IDF weights are its word weights.
 */
public class SequenceMotionWordsCosine extends SequenceMotionWordsJaccard {

    private MWDictionary dict;

    /**
     * Matching index of the dictionary's words.
     */
    private MatchingMWIndex matchingMwIndex;

    /**
     * Occurrence counts of the distinct words, computed on first use.
     */
    private HashMap<ObjectMotionWord, Integer> bagOfWords;

    /**
     * Dictionary indexes of the distinct words, each with weight 1, computed on first use.
     */
    private TreeMap<Integer, Double> binarySparseVector;

    /**
     * @param objects the motion words
     * @param originalSequence sequence the words come from
     * @param offset position of the first word in the original sequence
     * @param storeOriginalSequence whether the original sequence's locator is kept
     * @param useTf whether the words are weighted by their frequency
     * @param useIdf whether the words are weighted by their IDF
     */
    public SequenceMotionWordsCosine(List<ObjectMotionWord> objects, Sequence<?> originalSequence, int offset, boolean storeOriginalSequence, boolean useTf, boolean useIdf) {
        super(objects, originalSequence, offset, storeOriginalSequence, useTf, useIdf);
    }

    /**
     * @param dict dictionary that gives the words' indexes
     */
    public void setMWDicionary(MWDictionary dict) {
        this.dict = dict;
    }

    /**
     * @param matchingMwIndex matching index of the dictionary's words
     */
    public void setMWindex(MatchingMWIndex matchingMwIndex) {
        this.matchingMwIndex = matchingMwIndex;
    }

    /**
     * @param wordWeightsMap IDF weights of the words
     */
    public void setWordWeightsMap(HashMap<ObjectMotionWord, Float> wordWeightsMap) {
        setIdfMap(wordWeightsMap);
    }

    /**
     * @return the distinct words with their numbers of occurrences
     */
    public HashMap<ObjectMotionWord, Integer> getBagOfWords() {
        if (bagOfWords == null) {
            bagOfWords = new HashMap<>();
            for (ObjectMotionWord mw : objects) {
                bagOfWords.merge(mw, 1, Integer::sum);
            }
        }
        return bagOfWords;
    }

    /**
     * @return dictionary index of each distinct word, with weight 1
     */
    public TreeMap<Integer, Double> getBinarySparseVector() {
        if (binarySparseVector == null) {
            binarySparseVector = new TreeMap<>();
            for (ObjectMotionWord mw : getBagOfWords().keySet()) {
                binarySparseVector.put(dict.getIndexOf(mw), 1.0);
            }
        }
        return binarySparseVector;
    }

    /**
     * @return sum of the binary vector's entries, each weighted by the word's IDF when IDF is used
     */
    public double getMwVectorSum() {
        double rtv = 0;
        for (Map.Entry<Integer, Double> entry : getBinarySparseVector().entrySet()) {
            rtv += entry.getValue() * (useIdf() ? getIdfMap().get(dict.getMW(entry.getKey())) : 1);
        }
        return rtv;
    }

    /**
     * Keeps the words with the highest weights: the distinct words are ordered
     * by weight, the lowest round(n * (1 - ratio)) of them are left out, and so
     * are the rest below idfMin; a ratio of 1 keeps all words.
     * @param ratio share of the distinct words kept
     * @param idfMin smallest weight of a kept word
     * @return copy of this bag, with its locator and settings, holding the occurrences of the kept words
     */
    public SequenceMotionWordsCosine getReducedSMWC(float ratio, float idfMin) {
        List<ObjectMotionWord> keptWords = new ArrayList<>(getBagOfWords().keySet());
        if (ratio != 1.0f) {
            keptWords.sort((mw1, mw2) -> Float.compare(getIdfMap().get(mw1), getIdfMap().get(mw2)));
            keptWords = new ArrayList<>(keptWords.subList(Math.round(keptWords.size() * (1.0f - ratio)), keptWords.size()));
            keptWords.removeIf(mw -> getIdfMap().get(mw) < idfMin);
        }
        List<ObjectMotionWord> reducedObjects = new ArrayList<>(objects);
        reducedObjects.retainAll(keptWords);
        SequenceMotionWordsCosine rtv = copyWithObjects(reducedObjects);
        rtv.bagOfWords = null;
        rtv.binarySparseVector = null;
        return rtv;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public float getDistance(LocalAbstractObject obj) {
        return new CosineSequenceDist<SequenceMotionWordsCosine>().getDistance(this, (Sequence) obj);
    }

}

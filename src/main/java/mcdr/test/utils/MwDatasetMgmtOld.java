package mcdr.test.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.objects.utils.RankedSortedCollectionDistHashcode;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndex;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsCosine;
import mcdr.sequence.impl.SequenceMotionWordsJaccard;

import messif.objects.impl.ObjectString;
import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;
import messif.operations.AnswerType;
import messif.operations.query.KNNQueryOperation;
import messif.statistics.StatisticCounter;

/**
 * This class can store the data (with indexes) and gives methods for search in
 * the data.
 */
public class MwDatasetMgmtOld {

    /**
     * Dictionary of all words in the indexed dataset.
     */
    private final MWDictionary dict;

    /**
     * Matching MW index for all words in the {@link #dict}. This may be null.
     */
    private final MatchingMWIndex matchingMwIndex;

    /**
     * It stores the locators of documents in which the soft motion words occur.
     */
    private final HashMap<ObjectMotionWord, Set<String>> wordDocOccurrencesMap;

    /**
     * It maps documents to their numbers of words. The document locators are
     * used as keys.
     */
    private final HashMap<String, Integer> documentSizeMap;

    /**
     * It maps documents to their numbers of distinct words. The document
     * locators are used as keys.
     */
    private final HashMap<String, Integer> documentDistinctMWCountMap;

    /**
     * Set of documents loaded to this dataset manager. The locators of the
     * documents are used as keys.
     */
    private final HashMap<String, SequenceMotionWords<ObjectMotionWord>> dtwDocumentsMap;

    /**
     * Bag repsesentations of the documents. The locators are used as keys.
     */
    private final HashMap<String, SequenceMotionWords<ObjectMotionWord>> bagDocumentsMap;

    private final MWDocumentIndex mwDocumentIndex;

    private final BagDistanceMeasure bagDistMeasure;

    /**
     * useTf and useIdf shape the bag representations built in loadData.
     */
    private final boolean useTf;

    private final boolean useIdf;

    /**
     * These are the same IDF weights keyed by word, with the next map keyed by the word's
     * dictionary index. getIdfMap keeps both filled.
     */
    private final HashMap<ObjectMotionWord, Float> idfMap;
    private final HashMap<Integer, Float> idfMapWithMwIds;

    /**
     * Category to locator mapping. The category ids are used as keys, the
     * locators as values.
     */
    private final HashMap<String, Set<String>> categoryObjects;

    /**
     * It maps document locators to motion words document identifiers used in
     * {@link #mwDocumentIndex}.
     */
    private final HashMap<String, Integer> locatorDocIdMap;

    /**
     * It maps motion words document identifiers used in
     * {@link #mwDocumentIndex} to the document locators.
     */
    private final HashMap<Integer, String> docIdLocatorMap;

    /**
     * Creates instance with the given dictionary of MWs and matching MW index.
     * 
     * @param dict
     *            MW dictionary
     * @param matchingMwIndex
     *            matching MW index
     * @param bagDistMeasure
     *            bag distance measure used in sequential scans
     * @param useTf
     *            if term frequency should be used
     * @param useIdf
     *            if inverse document frequency should be used
     */
    public MwDatasetMgmtOld(MWDictionary dict,
            MatchingMWIndex matchingMwIndex,
            BagDistanceMeasure bagDistMeasure, boolean useTf, boolean useIdf) {
        // matchingMwIndex may be null only if IDF, matching and cosine search are never used.
        this.dict = dict;
        this.matchingMwIndex = matchingMwIndex;
        this.bagDistMeasure = bagDistMeasure;
        this.useTf = useTf;
        this.useIdf = useIdf;
        this.mwDocumentIndex = new MWDocumentIndex(dict);
        wordDocOccurrencesMap = new HashMap<>();
        documentSizeMap = new HashMap<>();
        documentDistinctMWCountMap = new HashMap<>();
        dtwDocumentsMap = new HashMap<>();
        bagDocumentsMap = new HashMap<>();
        categoryObjects = new HashMap<>();
        locatorDocIdMap = new HashMap<>();
        docIdLocatorMap = new HashMap<>();
        idfMap = new HashMap<>();
        idfMapWithMwIds = new HashMap<>();
    }

    /**
     * Feed iterator over DTW motion words objects, for each object:
     *     - store DTW representation
     *     - compute the corresponding bag representation
     *     - add all MW indexed in the object to a map
     * 
     * @param dataIterator
     *            source data iterator
     * @param ignoredCategoryIds
     *            category ids of sequences to be excluded, may be null (all
     *            sequences are loaded)
     */
    public void loadData(Iterator<SequenceMotionWords> dataIterator, String[] ignoredCategoryIds) {
        while (dataIterator.hasNext()) {
            SequenceMotionWords<ObjectMotionWord> seq = dataIterator.next();
            // Only the class of the first object is checked, and every object in the sequence is
            // then cast as soft. Each soft word is reduced before it enters the dictionary, so
            // matching and IDF see the reduced words.
            if (ObjectMotionWordSoftAssignment.class.isAssignableFrom(seq.getObject(0).getClass())) {
                for (int i = 0; i < seq.getSequenceLength(); i++) {
                    ObjectMotionWordSoftAssignment softMW = (ObjectMotionWordSoftAssignment) seq.getObject(i);
                    softMW.reduceNumberOfElements(ObjectMotionWordSoftAssignment.maxPartsToMatch);
                }
            }

            // Add parsed document category to categories if it is not in ignore set
            String categoryId = ObjectMgmt.parseObjectCategoryId(seq);
            // A sequence from an ignored category is skipped entirely. It is not counted in the
            // categories, the dictionary, the IDF document count or the document index.
            if (ignoredCategoryIds == null || !Arrays.asList(ignoredCategoryIds).contains(categoryId)) {
                if (!categoryObjects.containsKey(categoryId)) {
                    categoryObjects.put(categoryId, new HashSet());
                }
                categoryObjects.get(categoryId).add(seq.getLocatorURI());

                // Add the words from this sequence to the dictionary, including the doc-word occurrences
                addWordsToCounter(seq);

                // Initialize maps and data stores
                documentSizeMap.put(seq.getLocatorURI(), seq.getObjectCount());
                // This counts distinct words without expansion by their matching words.
                documentDistinctMWCountMap.put(seq.getLocatorURI(), countDistinctMWs(seq, false));
                dtwDocumentsMap.put(seq.getLocatorURI(), seq);

                // Compute and store bag representation
                SequenceMotionWords<ObjectMotionWord> bagSeq = null;
                // bagSeq is set only for JACCARD and COSINE, so the constructor's measure is
                // expected to be one of these two.
                if (bagDistMeasure == BagDistanceMeasure.JACCARD) {
                    SequenceMotionWordsJaccard bagSeqJaccard = new SequenceMotionWordsJaccard(seq.getObjects(), seq, 0, true, useTf, useIdf);
                    if (useIdf) {
                        // idfMap is still empty or incomplete while documents are being loaded. It
                        // is filled only after the loop, and getIdfMap clears and refills this
                        // same map object rather than replacing it.
                        bagSeqJaccard.setIdfMap(idfMap);
                    }
                    bagSeq = bagSeqJaccard;
                }
                if (bagDistMeasure == BagDistanceMeasure.COSINE) {
                    SequenceMotionWordsCosine cosineSeq = new SequenceMotionWordsCosine(seq.getObjects(), seq, 0, true, useTf, useIdf);
                    cosineSeq.setMWDicionary(dict);
                    cosineSeq.setMWindex(matchingMwIndex);
                    cosineSeq.getBinarySparseVector(); //Materialize sparse vector
                    // The cosine bag always receives idfMap, whatever the value of useIdf.
                    cosineSeq.setWordWeightsMap(idfMap);
                    bagSeq = cosineSeq;
                }
                // The bag is keyed by the locator of its original sequence, the same key used in
                // dtwDocumentsMap.
                bagSeq.setObjectKey(new AbstractObjectKey(bagSeq.getOriginalSequenceLocator()));
                bagDocumentsMap.put(bagSeq.getOriginalSequenceLocator(), bagSeq);

                // Add the current doc to the MW document index
                if (mwDocumentIndex != null) {
                    String documentLocator = seq.getLocatorURI();
                    // Document ids are dense and assigned in load order: 0, 1, 2 and so on. Both
                    // maps grow together, so their sizes stay equal, and a repeated locator keeps
                    // its first id and is indexed again under it.
                    if (!locatorDocIdMap.containsKey(documentLocator)) {
                        locatorDocIdMap.put(documentLocator, locatorDocIdMap.size());
                        docIdLocatorMap.put(docIdLocatorMap.size(), documentLocator);
                    }
                    Integer documentId = locatorDocIdMap.get(documentLocator);
                    mwDocumentIndex.indexMWDocument(seq, documentId);
                }
            }
        }
        // The document count and postings have changed, so the cached IDF weights are dropped
        idfMap.clear();
        idfMapWithMwIds.clear();
        // Compute and store IDF weights
        if (useIdf) {
            // IDF is computed once, after all documents, because it depends on the final document
            // count (dtwDocumentsMap.size()) and on every posting set.
            getIdfMap();
        }            
    }

    /**
     * Adds unseen MWs from the given sequence to the dictionary (and the
     * matching MW index) and updates the doc-word occurrences (for IDF
     * computation).
     * 
     * @param seq
     *            sequence of object motion words
     */
    private void addWordsToCounter(SequenceMotionWords<? extends ObjectMotionWord> seq) {
        for (int i = 0; i < seq.getObjectCount(); i++) {
            // Process the current MW
            ObjectMotionWord processedMW = seq.getObject(i);
            // A posting set is created only when a word first enters the dictionary. The get below
            // therefore assumes that every word in dict was added through this method.
            if (!dict.contains(processedMW)) {
                // If unseen MW, then add to dictionary and update the matching MW index
                Integer mwIndex = dict.addMW(processedMW);
                if (matchingMwIndex != null) {
                    matchingMwIndex.addMW(processedMW, mwIndex);
                }
                // Set doc-word map
                wordDocOccurrencesMap.put(processedMW, new HashSet<>());
            }
            // Sets record each document once per word, even when the word repeats, so the set size
            // is the document frequency.
            wordDocOccurrencesMap.get(processedMW).add(seq.getLocatorURI());
        }
    }

    
    /**
     * 
     * @return Map of IDF weights of MWs, words are used as keys; the map is
     * recomputed if it does not cover the whole dictionary
     */
    public HashMap<ObjectMotionWord, Float> getIdfMap() {
        // The cache is valid only while its size equals the dictionary size. Loading more data
        // clears it and forces a full recomputation.
        if (idfMap.keySet().size() == dict.getSize()) {
            return idfMap;
        }
        
        idfMap.clear();
        idfMapWithMwIds.clear();
        long startTime = System.currentTimeMillis();
        System.out.println("Computing IDF map for " + dict.getDictionary().size() + " soft MWs");
        // The document frequency of a word is the union of the documents holding any of its
        // matching words, which makes it a soft DF. This loop needs a non-null matchingMwIndex,
        // and every matched word must have a posting set in wordDocOccurrencesMap.
        for (ObjectMotionWord mw : dict.getDictionary().keySet()) {
            // Create a union of all term postings
            Set<String> mwDocumentsWithMatches = new HashSet<>();
            Collection<Integer> matchingMwIds = matchingMwIndex.getMatchingMwIndices(mw);
            for (Integer matchingMwId : matchingMwIds) {
                mwDocumentsWithMatches.addAll(wordDocOccurrencesMap.get(dict.getMW(matchingMwId)));
            }
            
            idfMap.put(mw, mwDocumentIndex.computeIdf(dtwDocumentsMap.size(), mwDocumentsWithMatches.size()));
            idfMapWithMwIds.put(dict.getIndexOf(mw), idfMap.get(mw));
            // Progress is printed every 1000 words.
            if (idfMap.size() % 1000 == 0) {
                System.out.println("  ready " + idfMap.size());
            }
        }
        System.out.println("IDF map for " + dict.getDictionary().size() + " MWs computed in " + (System.currentTimeMillis() - startTime) + "ms");
        return idfMap;
    }
    

    /**
     * Prints basic statistics about loaded category statistics.
     * 
     * @return string with dataset category statistics
     */
    public String printDatasetCategoryStatistics() {
        String rtv = "";

        float avgValue;
        int minValue;
        int maxValue;

        rtv += "----------------- DATASET STATISTICS - CATEGORIES ----------------\n";
        rtv += "Number of documents: " + dtwDocumentsMap.size() + "\n";
        rtv += "Number of categories: " + categoryObjects.size() + "\n";
        for (String category : categoryObjects.keySet()) {
            avgValue = 0;
            minValue = Integer.MAX_VALUE;
            maxValue = 0;
            for (String locator : categoryObjects.get(category)) {
                // Action length is parsed from the locator, not from the stored sequence.
                Integer actionLength = ObjectMgmt.parseObjectLength(locator);
                avgValue += actionLength;
                minValue = Math.min(minValue, actionLength);
                maxValue = Math.max(maxValue, actionLength);
            }
            // A category set is created only when a locator is added, so its size is never zero
            // here.
            avgValue /= categoryObjects.get(category).size();
            rtv += "Category " + category + ": " + categoryObjects.get(category).size() + " actions, " + "min/avg/max action sizes " + minValue + "/" + avgValue + "/" + maxValue + "\n";
        }
        rtv += "----------------- END OF CATEGORIES STATISTICS ----------------\n";
        return rtv;
    }

    /**
     * Prints basic statistics about loaded dataset.
     * 
     * @return string with dataset statistics
     */
    public String printDatasetStatistics() {
        String rtv = "";

        float avgValue = 0;
        int minValue = Integer.MAX_VALUE;
        int maxValue = 0;
        float averageNumberOfMatches;

        rtv += "----------------- DATASET STATISTICS ----------------\n";
        rtv += "Number of documents: " + dtwDocumentsMap.size() + "\n";
        // Number of MWs per document
        avgValue = 0;
        minValue = Integer.MAX_VALUE;
        maxValue = 0;
        for (int i : documentSizeMap.values()) {
            avgValue += i;
            minValue = Math.min(minValue, i);
            maxValue = Math.max(maxValue, i);
        }
        // With no documents the float average becomes NaN and the minimum stays Integer.MAX_VALUE.
        // The same applies to the averages below.
        avgValue /= documentSizeMap.size();
        rtv += "Number of MWs per document: " + minValue + "-" + maxValue + ", avg. " + avgValue + "\n";
        // Number of distinct MWs per document
        avgValue = 0;
        minValue = Integer.MAX_VALUE;
        maxValue = 0;
        for (int i : documentDistinctMWCountMap.values()) {
            avgValue += i;
            minValue = Math.min(minValue, i);
            maxValue = Math.max(maxValue, i);
        }
        avgValue /= documentDistinctMWCountMap.size();
        rtv += "Number of distinct MWs per document: " + minValue + "-" + maxValue + ", avg. " + avgValue + "\n";
        // Average number of matches for MW
        averageNumberOfMatches = 0;
        for (ObjectMotionWord mw : dict.getDictionary().keySet()) {
            averageNumberOfMatches += getNumberOfMatchesForMW(mw);
        }
        rtv += "Average number of MW matches: " + (averageNumberOfMatches / dict.getDictionary().size()) + "\n";
        // Posting list size
        avgValue = 0;
        minValue = Integer.MAX_VALUE;
        maxValue = 0;
        for (Collection mwOccurrences : wordDocOccurrencesMap.values()) {
            avgValue += mwOccurrences.size();
            minValue = Math.min(minValue, mwOccurrences.size());
            maxValue = Math.max(maxValue, mwOccurrences.size());
        }
        avgValue /= wordDocOccurrencesMap.size();
        rtv += "Posting list size: " + minValue + "-" + maxValue + ", avg. " + avgValue + "\n";
        rtv += "----------------- END OF DATASET STATISTICS ----------------\n";
        return rtv;
    }

    public Collection<SequenceMotionWords<ObjectMotionWord>> getBagDocuments() {
        return bagDocumentsMap.values();
    }
    
    public Collection<SequenceMotionWords<ObjectMotionWord>> getSelectedBagDocuments(List<String> selectedLocators) {
        ArrayList<SequenceMotionWords<ObjectMotionWord>> result = new ArrayList<>();
        // The result follows the HashMap order, not the order of selectedLocators. Locators that
        // are unknown or duplicated add nothing.
        for (String locator : bagDocumentsMap.keySet()) {
            if (selectedLocators.contains(locator)) {
                result.add(bagDocumentsMap.get(locator));
            }
        }
        return result;
    }

    public Collection<SequenceMotionWords<ObjectMotionWord>> getDtwDocuments() {
        return dtwDocumentsMap.values();
    }

    public Collection<SequenceMotionWords<ObjectMotionWord>> getSelectedDtwDocuments(List<String> selectedLocators) {
        return getSelectedDtwDocuments(selectedLocators, 1);
    }
    
    /**
     * 
     * @param selectedLocators
     * @param reductionFactor
     * @return List whose elements are either original SequenceMotionWords object 
     * from {@link #dtwDocumentsMap} or its reduced copy as implemented in the framework.
     */
    public Collection<SequenceMotionWords<ObjectMotionWord>> getSelectedDtwDocuments(List<String> selectedLocators, Integer reductionFactor) {
        ArrayList<SequenceMotionWords<ObjectMotionWord>> result = new ArrayList<>();
        for (String locator : dtwDocumentsMap.keySet()) {
            if (selectedLocators.contains(locator)) {
                SequenceMotionWords origDtwObject = dtwDocumentsMap.get(locator);
                SequenceMotionWords reducedDtwObject;
                // With factor 1 the stored object itself is returned, so changes made by the
                // caller reach the stored document.
                if (reductionFactor == 1) {
                    reducedDtwObject = origDtwObject;
                } else {
                    reducedDtwObject = origDtwObject.getReducedSMW(reductionFactor);
                }
                result.add(reducedDtwObject);
            }
        }
        return result;
    }

    /**
     * Returns the number of distinct MWs in the sequence. If the last param is
     * set to true, then MWs are expanded by their matching MWs.
     *
     * @param seq
     *            source object sequence
     * @param expandByMathingMWs
     *            if also matching MWs should be taken into account
     * @return number of distinct MWs in the given sequence
     */
    public int countDistinctMWs(SequenceMotionWords<? extends ObjectMotionWord> seq, boolean expandByMathingMWs) {
        HashSet<ObjectMotionWord> distinctMWs = new HashSet<>();
        for (ObjectMotionWord mw : seq.getObjects()) {
            if (expandByMathingMWs) {
                // Expansion uses the matching MW index, so matchingMwIndex must not be null.
                distinctMWs.addAll(getMatchesForMW(mw));
            } else {
                distinctMWs.add(mw);
            }
        }
        return distinctMWs.size();
    }

    /**
     * Prints the object sequence to one line.
     *
     * @param seq
     *            source object motion words sequence
     * @return string with the sequence printed in order
     */
    public static String seqToString(SequenceMotionWords<? extends ObjectMotionWord> seq) {
        String rtv = seq.getLocatorURI() + ": ";
        for (int i = 0; i < seq.getObjectCount(); i++) {
            // The first element is preceded by a space and the rest by "; ". For example, words a
            // and b give "loc:  a; b".
            rtv += (i > 0 ? "; " : " ") + seq.getObject(i).toString();
        }
        return rtv;
    }

    /**
     * Returns a set of MWs that match the given MW according to the matching
     * MW index.
     *
     * @param mw
     *            source MW
     *
     * @return set of soft MWs matching the given MW
     */
    public Set<ObjectMotionWord> getMatchesForMW(ObjectMotionWord mw) {
        HashSet<ObjectMotionWord> result = new HashSet<>();
        Iterator<Integer> matchesIt = matchingMwIndex.getMatchingMwIndices(mw).iterator();
        while (matchesIt.hasNext()) {
            result.add(dict.getMW(matchesIt.next()));
        }
        return result;
    }
    
    /**
     * 
     * @param mw
     * @return the number of matching MWs for the given argument word
     */
    public int getNumberOfMatchesForMW(ObjectMotionWord mw) {
        return matchingMwIndex.getMatchingMwIndices(mw).size();
    }

    /**
     * This method takes a query sequence and it maps all the motion words in
     * the sequence to set of matching motion words. These sets are used to
     * retrieve from the soft motion index a set of documents that have MWs that
     * are in the initial set of matches. These documents are then ranked by
     * the document index.
     *
     * @param query
     *            query object
     * @param k
     *            number of returned documents
     * @return list of locators of k most similar documents
     */
    public List<String> getTopKDocumentIdsByCosine(SequenceMotionWords<? extends ObjectMotionWord> query,
            int k,
            boolean useTf,
            boolean useIdf,
            int mergedPlSizeLimit,
            MWDocumentIndex.CosineNormalizationType normalizationType,
            MWDocumentIndex.ScoresForPlMerging plMergingScores, 
            float queryReductionRatio, 
            float queryIdfMin, 
            StringBuilder log) {
        ArrayList<String> result = new ArrayList<>();
        // The caller's useTf is passed on as usePlScores.
        RankedSortedCollection answer = getTopKDocumentsByCosine(query,
                k,
                useTf,
                useIdf,
                mergedPlSizeLimit,
                normalizationType,
                plMergingScores, 
                queryReductionRatio, 
                queryIdfMin, 
                log);
        // The ranked objects are cast to ObjectString, and their string data becomes the returned
        // value.
        for (RankedAbstractObject o : answer) {
            ObjectString os = (ObjectString) o.getObject();
            result.add(os.getStringData());
        }
        return result;
    }

    /**
     * This method takes a query sequence and it maps all the motion words in
     * the sequence to set of matching motion words. These sets are used to
     * retrieve from the soft motion index a set of documents that have MWs that
     * are in the initial set of matches. These documents are then ranked by
     * the document index.
     *
     * @param query
     *            query object
     * @param k
     *            number of returned documents
     * @param usePlScores type of MW PL scores used in merging, if true, then tf-idf scores are used, otherwise binary scores
     * @return list of so far best candidates for the given top-k
     */

    public RankedSortedCollection getTopKDocumentsByCosine(SequenceMotionWords<? extends ObjectMotionWord> query,
            int k,
            boolean usePlScores,
            boolean useIdf,
            int mergedPlSizeLimit,
            MWDocumentIndex.CosineNormalizationType normalizationType,
            MWDocumentIndex.ScoresForPlMerging plMergingScores, 
            float queryReductionRatio, 
            float queryIdfMin, 
            StringBuilder log) {
        // Get current word frequencies
        Map<ObjectMotionWord, Integer> queryWordFrequencies = new HashMap<>();
        // This counts the term frequency of each distinct query word.
        for (int i = 0; i < query.getObjectCount(); i++) {
            if (!queryWordFrequencies.containsKey(query.getObject(i))) {
                queryWordFrequencies.put(query.getObject(i), 1);
            } else {
                queryWordFrequencies.put(query.getObject(i), queryWordFrequencies.get(query.getObject(i)) + 1);
            }
        }
        // Measure the number of distinct query words
        StatisticCounter.getStatistics("cummulated number of distinct query words").add(queryWordFrequencies.size());

        // Construct reduced posting lists computed from expanded posting lists 
        Map<ObjectMotionWord, TreeMap<Integer, Float>> expandedPLs = new HashMap<>();
        // Prune the number of query words to certain ratio if it is lower than 1.0 (i.e. 100%)
        List<ObjectMotionWord> reducedQueryWords = reduceQueryWords(queryWordFrequencies.keySet(), queryReductionRatio, queryIdfMin);
        Map<ObjectMotionWord, Integer> reducedQueryWordFrequencies = new HashMap<>();
        for (ObjectMotionWord mw : reducedQueryWords) {
            reducedQueryWordFrequencies.put(mw, queryWordFrequencies.get(mw));
        }
        // From here on, only the kept words and their original frequencies take part in the query.
        queryWordFrequencies = reducedQueryWordFrequencies;
        long startTime = System.currentTimeMillis();
        for (ObjectMotionWord mw : queryWordFrequencies.keySet()) {
            
            
            long startTime2 = System.currentTimeMillis();
            Set<Integer> expandedQueryMwIds = matchingMwIndex.getMatchingMwIndices(mw);
            StatisticCounter.getStatistics("cummulated findMatches time").add(System.currentTimeMillis() - startTime2);
            
            // At ratio 1.0 all matches are kept, but they are ordered by distance to the query
            // word.
            List<Map.Entry<Integer, Float>> prunedExpandedMwIds = pruneIdsToFixedRatio(mw, expandedQueryMwIds, 1.0f);
            
            StatisticCounter.getStatistics("cummulated number of query word matches").add(prunedExpandedMwIds.size());

            startTime2 = System.currentTimeMillis();
            // The useIdf parameter of this method decides this, not the field of the same name.
            TreeMap<Integer, Float> expandedPl = mwDocumentIndex.getMergedPostingLists(mw, prunedExpandedMwIds, plMergingScores, mergedPlSizeLimit, (useIdf ? getIdfMapWithMwIds() : null));
            expandedPLs.put(mw, expandedPl);
            StatisticCounter.getStatistics("cummulated size of expanded PLs").add(expandedPl.size());
            StatisticCounter.getStatistics("cummulated constructPL time").add(System.currentTimeMillis() - startTime2);
        }
        // Get query accumulators (list ids used in documents, and their tf-idf scores, optionally their cosine.
        startTime = System.currentTimeMillis();
        RankedSortedCollection answer = mwDocumentIndex.getCandidateDocuments(query.getLocatorURI(), 
                queryWordFrequencies, 
                expandedPLs, docIdLocatorMap, useIdf, usePlScores, dtwDocumentsMap.size(), k, bagDocumentsMap, normalizationType);
        StatisticCounter.getStatistics("cummulated mergePL time").add(System.currentTimeMillis() - startTime);
        return answer;
    }
    
    private List<Map.Entry<Integer, Float>> pruneIdsToFixedRatio(ObjectMotionWord queryMw, Set<Integer> expandedQueryMwIds, float ratioToReturn) {
        // Fine distances in list pairs {mwId, fineDist}
        HashMap<Integer, Float> idsAndDistances = new HashMap<>();
        // Compute and add fine distances
        for (Integer candidateId : expandedQueryMwIds) {
            long startTime2 = System.currentTimeMillis();
            ObjectMotionWord candMW = dict.getMW(candidateId);
            StatisticCounter.getStatistics("cummulated id2mw translation time").add(System.currentTimeMillis() - startTime2);
            startTime2 = System.currentTimeMillis();
            Float candidateDist = queryMw.getDistance(candMW);
            idsAndDistances.put(candidateId, candidateDist);
            StatisticCounter.getStatistics("cummulated finerDist computation time").add(System.currentTimeMillis() - startTime2);
        }
        // Sort by distance to given query MW
        long startTime = System.currentTimeMillis();
        List<Map.Entry<Integer, Float>> list = new ArrayList<>(idsAndDistances.entrySet());
        // Sorting by fine distance in ascending order puts the closest matching words first. Ties
        // keep the HashMap iteration order.
        list.sort(Map.Entry.comparingByValue());
        // The count is rounded. For example, 7 matches at ratio 0.5 keep round(3.5) = 4 of the
        // nearest.
        List<Map.Entry<Integer, Float>> subList = list.subList(0, Math.round(list.size()*ratioToReturn));
        StatisticCounter.getStatistics("cummulated sortMatches computation time").add(System.currentTimeMillis() - startTime);
        
        return subList;
    }
    
    /**
     * 
     * @param query
     * @param k
     * @param useTf
     * @param useIdf
     * @param log
     * @return Returns list of locators of most similar documents
     */
    public List<String> searchByJaccardSeqScan(SequenceMotionWordsJaccard query,
            int k,
            boolean useTf,
            boolean useIdf,
            StringBuilder log) {
        ArrayList<String> result = new ArrayList<>();
        // Every bag document must be a SequenceMotionWordsJaccard, which holds only when the
        // measure is JACCARD. The query's own locator is excluded from its answer.
        KNNQueryOperation op = new KNNQueryOperation(query, k, false, AnswerType.ORIGINAL_OBJECTS, new RankedSortedCollectionDistHashcode());
        for (SequenceMotionWords dataObject : bagDocumentsMap.values()) {
            SequenceMotionWordsJaccard dataObjectJaccard = (SequenceMotionWordsJaccard) dataObject;
            if (!dataObjectJaccard.getLocatorURI().equals(query.getLocatorURI())) {
                op.addToAnswer(dataObjectJaccard, query.getDistance(dataObjectJaccard), null);
            }
        }
        Iterator<RankedAbstractObject> answerIt = op.getAnswer();
        while (answerIt.hasNext()) {
            result.add(answerIt.next().getObject().getLocatorURI());
        }
        return result;
    }

    public List<String> searchByCosineSeqScan(SequenceMotionWords query,
            int k,
            boolean useTf,
            boolean useIdf,
            StringBuilder log) {
        ArrayList<String> result = new ArrayList<>();
        KNNQueryOperation op = new KNNQueryOperation(query, k, false, AnswerType.ORIGINAL_OBJECTS, new RankedSortedCollectionDistHashcode());
        for (SequenceMotionWords dataObject : bagDocumentsMap.values()) {
            // The query's own locator is excluded, so it never ranks itself first.
            if (!dataObject.getLocatorURI().equals(query.getLocatorURI())) {
                op.addToAnswer(dataObject, query.getDistance(dataObject), null);
            }
        }
        Iterator<RankedAbstractObject> answerIt = op.getAnswer();
        while (answerIt.hasNext()) {
            result.add(answerIt.next().getObject().getLocatorURI());
        }
        return result;
    }

    public void writeOutDistances() {
        // The first bag in HashMap order is used as the query, and its distance to itself is
        // printed too. An empty dataset throws NoSuchElementException.
        SequenceMotionWords query = bagDocumentsMap.values().iterator().next();
        for (SequenceMotionWords dataObject : bagDocumentsMap.values()) {
            System.out.println("   distance(" + query.getLocatorURI() + "," + dataObject.getLocatorURI() + ") = " + query.getDistance(dataObject));
        }
    }
    
    private HashMap<Integer,Float> getIdfMapWithMwIds() {
        // Both IDF maps are filled together by getIdfMap, so refilling through it keeps the two in
        // step.
        if (idfMapWithMwIds.keySet().size() == dict.getSize()) {
            return idfMapWithMwIds;
        }
        // If this map has not been initialized yet, then fill idf map and reuse the result
        getIdfMap();
        return idfMapWithMwIds;
    }
    
    private List<ObjectMotionWord> reduceQueryWords(Collection<ObjectMotionWord> originalQueryWords, float ratioToReturn, float queryIdfMin) {
        // An exact ratio of 1.0 returns every word unchanged, so queryIdfMin has no effect in that
        // case.
        if (ratioToReturn == 1.0f) {
            StatisticCounter.getStatistics("cummulated number of reduced distinct query words").add(originalQueryWords.size());
            return new ArrayList<>(originalQueryWords);
        }
        ArrayList<ObjectMotionWord> result = new ArrayList<>();
        // Map the query words to their IDFs
        HashMap<ObjectMotionWord,Float> mwIdfs = new HashMap<>();
        for (ObjectMotionWord mw : originalQueryWords) {
            // Every query word is expected to be in the dictionary, because a word without an IDF
            // gets a null value that the sort below cannot compare. getIdfMap may recompute the
            // whole map here if the dictionary has grown.
            Float mwIdf = getIdfMap().get(mw);
            mwIdfs.put(mw, mwIdf);
        }
        List<Map.Entry<ObjectMotionWord, Float>> list = new ArrayList<>(mwIdfs.entrySet());
        list.sort(Map.Entry.comparingByValue());
        // The entries are sorted by IDF in ascending order, so skipping the first
        // round(n*(1-ratio)) keeps the rarest words. For example, 10 words at ratio 0.5 skip 5 and
        // keep the 5 highest-IDF words; any of those below queryIdfMin are then dropped as well.
        for (Map.Entry<ObjectMotionWord, Float> entry : list.subList(Math.round(list.size()*(1.0f-ratioToReturn)),list.size())) {
            if (entry.getValue() >= queryIdfMin) {
                result.add(entry.getKey());
            }
        }        
        StatisticCounter.getStatistics("cummulated number of reduced distinct query words").add(result.size());
        return result;    
    }

//**** Getter methods ****

    public MWDictionary getDict() {
        return dict;
    }

    public MatchingMWIndex getMatchingMwIndex() {
        return matchingMwIndex;
    }
}

/*
 * Builds an inverted index from motion-word dictionary indices to per-document occurrence counts,
 * and ranks documents against a query from weighted posting lists. indexMWDocument registers each
 * word of a document through the dictionary and counts its occurrences in mwPostingLists.
 * getMergedPostingLists turns a list of matching word ids into one document-to-score TreeMap by
 * recursive halving, keeping the maximum score per document; getCandidateDocuments takes maps of
 * that shape per query word. It sums them via mergeResultWithPostingList, optionally normalizes,
 * and stores each document as a distance, maxScore minus its score, in a RankedSortedCollection.
 * Every merge is a single pass that relies on TreeMap keys being in ascending doc-id order.
 */
package mcdr.test.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.retrieval.MWDictionary;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsCosine;

import messif.objects.impl.ObjectString;
import messif.objects.util.RankedSortedCollection;
import messif.operations.AnswerType;

/**
 * Documents index based on Motion Words.
 *
 */
public class MWDocumentIndex {

    /**
     * Maps a dictionary word index to a TreeMap from doc id to the number of times that word
     * occurs in the document; the TreeMap keeps doc ids ascending, which the sorted merges depend
     * on.
     */
    private final HashMap<Integer, TreeMap<Integer, Integer>> mwPostingLists = new HashMap<>();
    private final MWDictionary dict;    
    
    /**
     * JACCARD divides a raw score by the query weight sum plus the candidate's vector sum; NONE
     * leaves the raw score unchanged.
     */
    public enum CosineNormalizationType{NONE, JACCARD};
    /**
     * Chooses the score a single matching word gives its documents: 1 minus its distance, or its
     * value in idfMap; documents reached through several words keep the maximum.
     */
    public enum ScoresForPlMerging{MW_SIMILARITY_MAX, IDF_MAX};
    
    /**
     * Documents index constructor.
     * @param dict
     */
    public MWDocumentIndex(MWDictionary dict) {
        this.dict = dict;
    }

    /**
     * Indexes a single document.
     * @param document
     * @param docId
     */
    public void indexMWDocument(
            SequenceMotionWords<ObjectMotionWord> document,
            Integer docId) {
        for (int i = 0; i < document.getObjectCount(); i++) {
            // The index returned by the dictionary is the posting-list key; every occurrence,
            // including repeats within the document, increments that document's count once.
            Integer mwIndex = dict.addMW(document.getObject(i));
            addToIndex(docId, mwIndex);
        }
    }

    /**
     * Adds word into index.
     * @param docId
     * @param wordId
     */
    private void addToIndex(Integer docId, Integer wordId) {
        // A word's posting list is created lazily on its first occurrence.
        if (!mwPostingLists.containsKey(wordId)) {
            mwPostingLists.put(wordId, new TreeMap<Integer, Integer>());
        }
        // Seeding 0 lets the next line increment uniformly; three occurrences of word 5 in doc 7
        // leave the count at 3.
        if (!mwPostingLists.get(wordId).containsKey(docId)) {
            mwPostingLists.get(wordId).put(docId, 0);
        }
        mwPostingLists.get(wordId).put(docId, mwPostingLists.get(wordId).get(docId) + 1);
    }

    /**
     * Binary logarithm of a number.
     * @param number
     * @return
     */
    private double log2(double number) {
        // Change of base: log2(8) = log10(8) / log10(2) = 3; an input of 0 yields negative
        // infinity.
        return Math.log10(number) / Math.log10(2);
    }

    /**
     * Tf/Idf method for computing IDF value.
     * @param N
     * @param n_i
     * @param queryWordFrequency
     * @return
     */
    public float computeIdf(int N, int n_i, int queryWordFrequency) {
        // Example: N=8, n_i=2, frequency 1 gives (1+0)*log2(4) = 2; frequency 4 gives (1+2)*2 = 6.
        // Float division makes n_i=0 produce infinity rather than an exception.
        float idf = (float) ((1.0 + log2(queryWordFrequency)) * log2(Float.valueOf(N) / n_i));
        return idf;
    }
    
    /**
     * Classic IDF computation.
     * @param N
     * @param n_i
     * @return
     */
    public float computeIdf(int N, int n_i) {
        // Natural log, so a word found in every document (n_i = N) weighs 0; N=100, n_i=10 gives
        // about 2.303.
        float idf = (float) Math.log(Float.valueOf(N) / n_i);
        return idf;
    }    

    /**
     * Returns RankedSortedCollection with candidate documents.
     * @param queryDocId
     * @param queryWordFrequencies
     * @param expandedPLs
     * @param docIdLocatorMap
     * @param useIdf
     * @param useTf
     * @param numberOfDocuments
     * @param maxAnswerSize
     * @param bagDocumentsMap
     * @param normalizationType
     * @return
     */
    public RankedSortedCollection getCandidateDocuments(
            String queryDocId,
            Map<ObjectMotionWord, Integer> queryWordFrequencies,
            Map<ObjectMotionWord, TreeMap<Integer, Float>> expandedPLs,
            Map<Integer, String> docIdLocatorMap,
            boolean useIdf,
            boolean useTf,
            int numberOfDocuments,
            int maxAnswerSize,
            HashMap<String, SequenceMotionWords<ObjectMotionWord>> bagDocumentsMap, 
            CosineNormalizationType normalizationType) {

        // A TreeMap keeps doc ids ascending, which mergeResultWithPostingList needs for its
        // single-pass merge.
        Map<Integer, Float> candidateDocumentScoresMap = new TreeMap<>();
        Float querySum = 0.f;
        
        for (ObjectMotionWord queryWord : queryWordFrequencies.keySet()) {
            // Each query word is expected to have an entry in expandedPLs, since pl is used
            // without a null check; only the keys of queryWordFrequencies are read here.
            TreeMap<Integer, Float> pl = expandedPLs.get(queryWord);
            float queryWordWeight = 1.f;
            if (useIdf) {
                // The size of the expanded posting list serves as the word's document frequency.
                queryWordWeight = computeIdf(numberOfDocuments, pl.size());
            }
            // querySum is used only as the query side of the JACCARD denominator.
            querySum += queryWordWeight;      
            // Each merge returns a new map that replaces the running one, so a document's score
            // ends as the sum over query words of weight times entry score.
            candidateDocumentScoresMap = mergeResultWithPostingList(
                    candidateDocumentScoresMap, pl,
                    queryWordWeight, numberOfDocuments,
                    useTf);            
        }
        // Any limit below Integer.MAX_VALUE bounds the collection; Integer.MAX_VALUE means
        // unbounded.
        RankedSortedCollection answer = (maxAnswerSize < Integer.MAX_VALUE)
                            ? new RankedSortedCollection(maxAnswerSize, maxAnswerSize)
                            : new RankedSortedCollection();
        // Distances are taken relative to the highest normalized score, so this whole pass must
        // finish before any document is added to the answer.
        Float maxScore = 0.f;
        
        //we make the dot product of query and document vector for every candidate document and collect the highest score                          
        for(Integer docId: candidateDocumentScoresMap.keySet()){      
            float notNormalizedDocScore = candidateDocumentScoresMap.get(docId);
            float normalizedDocScore = notNormalizedDocScore;
            if(normalizationType == CosineNormalizationType.JACCARD){
                String docLocator = docIdLocatorMap.get(docId);
                // The candidate must be stored in bagDocumentsMap under its locator as a
                // SequenceMotionWordsCosine. Example: raw 3, querySum 2, vector sum 4 gives 3 / 6
                // = 0.5.
                SequenceMotionWordsCosine candidateSequence = (SequenceMotionWordsCosine) bagDocumentsMap.get(docLocator); 
                normalizedDocScore = notNormalizedDocScore / (querySum + (float)candidateSequence.getMwVectorSum());
            }            
            // Replacing the value of an existing key does not structurally modify the TreeMap, so
            // doing it while iterating its keySet is allowed.
            candidateDocumentScoresMap.put(docId, normalizedDocScore);
            maxScore = Math.max(maxScore, normalizedDocScore);            
        }
        //we transform obtained candidate documents into RankedSortedCollection where similarity score = maxScore - docScore
        for(Integer docId: candidateDocumentScoresMap.keySet()){
            String docLocator = docIdLocatorMap.get(docId);
            
            //we do not add query document into result
            if(!docLocator.equals(queryDocId)){
                // Example: scores 0.9 and 0.5 with maxScore 0.9 become distances 0 and 0.4, so the
                // best match ranks first. The query itself is skipped by comparing locators, so
                // docIdLocatorMap needs a locator for every candidate id.
                answer.add(AnswerType.ORIGINAL_OBJECTS, new ObjectString(docLocator), maxScore - candidateDocumentScoresMap.get(docId), null);
            }
        }       
        return answer;
    }    

    /**
     * Method for merging results and posting list and returning a sum of both sorted maps.
     * @param oldResult
     * @param postingList
     * @param queryWordWeight
     * @param numberOfDocuments
     * @param useTf
     * @return
     */
    private Map<Integer, Float> mergeResultWithPostingList(
            Map<Integer, Float> oldResult,
            TreeMap<Integer, Float> postingList,
            float queryWordWeight,
            int numberOfDocuments,
            boolean useTf) {

        // Sorted merge of two doc-id-ordered maps: ids in both get old value plus weight times
        // entry score, ids only in oldResult keep their value, ids only in the posting list get
        // weight times entry score. Example: old {1:2, 3:1}, list {3:1, 4:2}, weight 0.5, useTf
        // gives {1:2, 3:1.5, 4:1}.
        Map<Integer, Float> result = new TreeMap<>();

        Iterator<Map.Entry<Integer, Float>> resultIt = oldResult.entrySet().iterator();
        Iterator<Map.Entry<Integer, Float>> postingListIt = postingList.entrySet().iterator();

        Map.Entry<Integer, Float> currentResultEntry = (resultIt.hasNext()) ? resultIt.next() : null;
        Map.Entry<Integer, Float> currentPostingListEntry = (postingListIt.hasNext()) ? postingListIt.next() : null;

        while (currentResultEntry != null && currentPostingListEntry != null) {
            if (currentResultEntry.getKey().equals(currentPostingListEntry.getKey())) {
                result.put(currentResultEntry.getKey(),
                           currentResultEntry.getValue() + queryWordWeight * getPostingListEntryScore(currentPostingListEntry.getValue(), numberOfDocuments, postingList.size(), useTf));
                currentResultEntry = (resultIt.hasNext()) ? resultIt.next() : null;
                currentPostingListEntry = (postingListIt.hasNext()) ? postingListIt.next() : null;
            } else if (currentResultEntry.getKey().compareTo(currentPostingListEntry.getKey()) < 0) {
                // Copies old entries below the current posting key unchanged, stopping at the end
                // or once the key is reached, so the outer loop re-checks equality.
                while (currentResultEntry != null && currentResultEntry.getKey().compareTo(currentPostingListEntry.getKey()) < 0) {
                    result.put(currentResultEntry.getKey(), currentResultEntry.getValue());
                    currentResultEntry = (resultIt.hasNext()) ? resultIt.next() : null;
                }
            } else {
                // Mirror case: posting entries below the current old key are new documents scored
                // from this list alone.
                while (currentPostingListEntry != null && currentResultEntry.getKey().compareTo(currentPostingListEntry.getKey()) > 0) {
                    result.put(currentPostingListEntry.getKey(),
                           queryWordWeight * getPostingListEntryScore(currentPostingListEntry.getValue(), numberOfDocuments, postingList.size(), useTf));
                    currentPostingListEntry = (postingListIt.hasNext()) ? postingListIt.next() : null;
                }
            }
        }

        // Whichever side still has entries is copied once the other is exhausted.
        while (currentResultEntry != null) {
            result.put(currentResultEntry.getKey(), currentResultEntry.getValue());
            currentResultEntry = (resultIt.hasNext()) ? resultIt.next() : null;
        }
        while (currentPostingListEntry != null) {
            result.put(
                    currentPostingListEntry.getKey(),
                    queryWordWeight * getPostingListEntryScore(currentPostingListEntry.getValue(), numberOfDocuments, postingList.size(), useTf));
            currentPostingListEntry = (postingListIt.hasNext()) ? postingListIt.next() : null;
        }

        return result;
    }

    /**
     * Returns the Tf (or binary occurrence) score for a single entry from the posting list.
     * @param numberOfMwOccurrences
     * @param N
     * @param n_i
     * @param useTf
     * @return
     */
    private float getPostingListEntryScore(Float numberOfMwOccurrences, int N, int n_i, boolean useTf) {
        // With useTf the stored value is used as is; otherwise any positive value counts as 1 and
        // anything else as 0.
        if(useTf) return numberOfMwOccurrences;
        else return numberOfMwOccurrences > 0 ? 1 : 0;
    }

    /**
     * Merges posting lists corresponding to given Motion Words ids. Base version.
     * Merging choice is either max merging or IDF matching.
     * @param queryWord
     * @param mwIds
     * @param mergingScores
     * @param sizeLimit
     * @param idfMap
     * @return
     */
    public TreeMap<Integer, Float> getMergedPostingLists(ObjectMotionWord queryWord, List<Map.Entry<Integer, Float>> mwIds, ScoresForPlMerging mergingScores, int sizeLimit, HashMap<Integer, Float> idfMap) {
        
        // An empty id list yields an empty map; with two or more ids both halves below are
        // non-empty, so recursion always reaches the single-id case.
        if (mwIds.isEmpty()) {
            return new TreeMap<>();
        } 
        //if we have only one Motion Word, merging value is 1 - distance to query Motion Word if we use max similarity merging
        else if (mwIds.size() == 1) {
            Integer matchingMwId = mwIds.get(0).getKey();
            float docScore = 1;
            // The entry value is treated as a distance, so 0.2 gives 0.8; IDF_MAX requires idfMap
            // to hold the matching id.
            if(mergingScores == ScoresForPlMerging.MW_SIMILARITY_MAX) docScore = 1 - mwIds.get(0).getValue();
            if(mergingScores == ScoresForPlMerging.IDF_MAX) docScore = idfMap.get(matchingMwId);
            
            // The id must already have a posting list in the index; occurrence counts are
            // discarded and every document in it gets the same docScore.
            TreeMap<Integer, Integer> matchingMwPl = mwPostingLists.get(matchingMwId);
            TreeMap<Integer, Float> matchingMwPlWeighted = new TreeMap<>();
            
            for(Integer docId: matchingMwPl.keySet()) matchingMwPlWeighted.put(docId, docScore);
            return matchingMwPlWeighted;
        } 
        
        List<Map.Entry<Integer, Float>> firstHalfIds = new ArrayList<>();
        List<Map.Entry<Integer, Float>> secondHalfIds = new ArrayList<>();
        int counter = 0;
        
        for (Map.Entry<Integer, Float> mwId : mwIds) {
            // Integer division splits in order: 5 ids become halves of 2 and 3.
            if (counter < mwIds.size() / 2) {
                firstHalfIds.add(mwId);
            } else {
                secondHalfIds.add(mwId);
            }
            counter++;
        }
        
        TreeMap<Integer, Float> mergedFirstHalf = getMergedPostingLists(queryWord, firstHalfIds, mergingScores, sizeLimit, idfMap);
        // Early exit: when the first half already covers sizeLimit documents, the second half is
        // not merged, so the result can exceed the limit and lack that half's documents; sizeLimit
        // 100 with 120 documents returns those 120.
        if (mergedFirstHalf.size() >= sizeLimit) {
            return mergedFirstHalf;
        }
        Map<Integer, Float> mergedSecondHalf = getMergedPostingLists(queryWord, secondHalfIds, mergingScores, sizeLimit, idfMap);
        TreeMap<Integer, Float> result = new TreeMap<>();

        //merging documents from both halfs
        Iterator<Map.Entry<Integer, Float>> firstHalfIt = mergedFirstHalf.entrySet().iterator();
        Iterator<Map.Entry<Integer, Float>> secondHalfIt = mergedSecondHalf.entrySet().iterator();

        Map.Entry<Integer, Float> firstHalfEntry = (firstHalfIt.hasNext()) ? firstHalfIt.next() : null;
        Map.Entry<Integer, Float> secondHalfEntry = (secondHalfIt.hasNext()) ? secondHalfIt.next() : null;

        while (firstHalfEntry != null && secondHalfEntry != null) {
            if (firstHalfEntry.getKey().equals(secondHalfEntry.getKey())) {
                // A document reached through both halves keeps the higher score, e.g. 0.8 and 0.6
                // give 0.8.
                result.put(firstHalfEntry.getKey(), Math.max(firstHalfEntry.getValue(), secondHalfEntry.getValue()));
                firstHalfEntry = (firstHalfIt.hasNext()) ? firstHalfIt.next() : null;
                secondHalfEntry = (secondHalfIt.hasNext()) ? secondHalfIt.next() : null;
            } else if (firstHalfEntry.getKey().compareTo(secondHalfEntry.getKey()) < 0) {
                while (firstHalfEntry != null && firstHalfEntry.getKey().compareTo(secondHalfEntry.getKey()) < 0) {
                    result.put(firstHalfEntry.getKey(), firstHalfEntry.getValue());
                    firstHalfEntry = (firstHalfIt.hasNext()) ? firstHalfIt.next() : null;
                }
            } else {
                while (secondHalfEntry != null && firstHalfEntry.getKey().compareTo(secondHalfEntry.getKey()) > 0) {
                    result.put(secondHalfEntry.getKey(), secondHalfEntry.getValue());
                    secondHalfEntry = (secondHalfIt.hasNext()) ? secondHalfIt.next() : null;
                }
            }
        }
        // Leftover entries from either half are copied unchanged.
        while (firstHalfEntry != null) {
            result.put(firstHalfEntry.getKey(), firstHalfEntry.getValue());
            firstHalfEntry = (firstHalfIt.hasNext()) ? firstHalfIt.next() : null;
        }
        while (secondHalfEntry != null) {
            result.put(secondHalfEntry.getKey(), secondHalfEntry.getValue());
            secondHalfEntry = (secondHalfIt.hasNext()) ? secondHalfIt.next() : null;
        }
        return result;
    }
}

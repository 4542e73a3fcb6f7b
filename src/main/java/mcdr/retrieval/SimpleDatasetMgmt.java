package mcdr.retrieval;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mcdr.objects.utils.OverlappingAnnotationRemovalCollection;
import mcdr.objects.utils.RankedSortedCollectionDistHashcode;
import mcdr.test.utils.ObjectMgmt;

import messif.objects.impl.MetaObjectArray;
import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;
import messif.operations.AnswerType;
import messif.operations.query.KNNQueryOperation;
import messif.utility.Parametric;

import smf.sequences.Sequence;

/**
 * Class prototyping dataset index and search algorithms.
 * It subclasses DatasetMgmt.
 *
 * @param <I> Type of dataset objects in sequence.
 */
public class SimpleDatasetMgmt<I extends MetaObjectArray> extends DatasetMgmt<I> {

    /**
     * Keyed by locator URI. A later object with the same locator replaces the earlier one here and
     * in documentSizeMap.
     */
    private HashMap<String, I> dataset = new HashMap<>();
    /**
     * Category id to the locators loaded under it. A locator reloaded under another category stays
     * listed in both sets.
     */
    private final HashMap<String, Set<String>> categoryObjects = new HashMap<>();
    private final HashMap<String, Integer> documentSizeMap = new HashMap<>();
    
    /**
     * Motion representation model.
     */
    private final MotionRepresentationModel motionModel;

    /**
     * The motion model supplies the segment size and shift ratio that turn segment indexes into
     * offsets and lengths in the subsequence searches.
     */
    public SimpleDatasetMgmt(MotionRepresentationModel motionRepresentationModel) {
        super();
        this.motionModel = motionRepresentationModel;
    }

    /**
     * Reads the whole iterator. The category is parsed from each object before the ignore check,
     * and an ignored object is put into none of the three maps.
     */
    @Override
    public void loadData(Iterator<I> dataIterator, Parametric params) {
        System.out.print("Loading data...");
        Long startTime = System.currentTimeMillis();
        while (dataIterator.hasNext()) {
            I seq = dataIterator.next();
            String categoryId = ObjectMgmt.parseObjectCategoryId(seq);
            // The ignore list is read only when the parameter exists as a non-null String[]. It is
            // looked up again for every object.
            if (params != null && params.containsParameter("ignoredCategoryIds") && params.getParameter("ignoredCategoryIds", String[].class) != null) {
                if (Arrays.asList(params.getParameter("ignoredCategoryIds", String[].class)).contains(categoryId)) {
                    continue;
                }
            }
            dataset.put(seq.getLocatorURI(), seq);            
            // Creates the locator set the first time a category is seen, so the add below never
            // sees a missing key.
            if (!categoryObjects.containsKey(categoryId)) {
                categoryObjects.put(categoryId, new HashSet<>());
            }
            categoryObjects.get(categoryId).add(seq.getLocatorURI());     
            
            documentSizeMap.put(seq.getLocatorURI(), seq.getObjectCount());
        }

        System.out.println(" Finished! (" + (System.currentTimeMillis() - startTime) + " ms)");
        System.out.println("  sequence count: " + dataset.size());
    }

    @Override
    public Collection<I> getAllDocuments() {
        // This is the live values view of the map, so later loads show through it.
        return dataset.values();
    }

    @Override
    public I getSingleDocument(String locator) {
        return dataset.get(locator);
    }

    @Override
    public Collection<I> getSelectedDocuments(List<String> selectedLocators) {
        // The HashSet drops the order of selectedLocators and collapses duplicates. Locators that
        // are not in the dataset are skipped without notice.
        HashSet<I> result = new HashSet<>();
        
        // selectedLocators.contains is a linear scan for a List, so the cost is dataset size times
        // list size.
        for (String locator : dataset.keySet()) {
            if (selectedLocators.contains(locator)) {
                result.add(dataset.get(locator));
            }
        }
        
        return result;
    }

    @Override
    public RankedSortedCollection findNearestDocuments(I query, int k, boolean includeQueryInResult, Parametric params) {
        return findNearestDocuments(query, k, includeQueryInResult, params, dataset.values());
    }

    /**
     * Brute-force kNN over the candidates. The capacity k bounds the answer, and params is not
     * read here.
     */
    public RankedSortedCollection findNearestDocuments(I query, int k, boolean includeQueryInResult, Parametric params, Collection<I> candidates) {
        RankedSortedCollectionDistHashcode queryResult = new RankedSortedCollectionDistHashcode();
        queryResult.setMaximalCapacity(k);
        
        // go through all objects and measure distance
        for (I candidate : candidates) {
            // Only a distance strictly below the collection's current threshold is kept, so a tie
            // with the current k-th distance is dropped. The query is recognised by locator
            // equality, not by reference.
            float distance = query.getDistance(candidate);
            // find out if I have enough candidates and compare threshold distance
            if (distance < queryResult.getThresholdDistance()) {
                // check if query should be included in result
                if (includeQueryInResult || !candidate.getLocatorURI().equals(query.getLocatorURI())) {
                    queryResult.add(new RankedAbstractObject(candidate, distance));
                }
            }
        }
        return queryResult;
    }

    @Override
    public RankedSortedCollection findNearestDocuments(I query, int k, boolean includeQueryInResult, Parametric params, List<String> candidateLocators) {
        // Unknown locators fall out in getSelectedDocuments, so the search may run over fewer
        // candidates than listed.
        return findNearestDocuments(query, k, includeQueryInResult, params, getSelectedDocuments(candidateLocators));
    }

    @Override
    public String printDatasetStatistics() {
        String result = new String();
        result += "There are " + dataset.size() + " documents. ";
        int averageDocSize = 0;
        for (Integer size : documentSizeMap.values()) {
            averageDocSize += size;
        }
        // Integer division truncates, so sizes 10 and 11 average to 10. With no documents the
        // average is 0.
        result += "The average document size is " + (documentSizeMap.isEmpty() ? 0 : averageDocSize / documentSizeMap.size()) + "\n";
        result += "There are " + this.categoryObjects.size() + " categories. ";
        int averageCatSize = 0;
        // A locator counts once for every category set it sits in.
        for (Set categoryObjects : this.categoryObjects.values()) {
            averageCatSize += categoryObjects.size();
        }              
        HashMap<String, Integer> catSize = new HashMap<>();
        for (String category : categoryObjects.keySet()) {
            
        }
        
        // With no categories this average is 0 too.
        result += "The average category size is " + (this.categoryObjects.isEmpty() ? 0 : averageCatSize / this.categoryObjects.size()) + "\n";
        return result;
    }
    
    /**
     * Method computing a list of best scoring subsequences 
     * from a given data collection (dataset) for a given 
     * query, without using any index, using SPRING algorithm.
     * @param query Query object
     * @param k Number of nearest neighbours to return
     * @param params Additional parameters
     * @return List of nearest neighbours
     */
    public RankedSortedCollection findNearestSubsequencesSPRING(I query, int k, 
            Parametric params) throws NoSuchMethodException, InstantiationException, 
            IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return findNearestSubsequencesSPRING(query, k, params, dataset.values());
    }

    /**
     * Method computing a list of best scoring subsequences 
     * from a given list of candidates for a given 
     * query, without using any index, using SPRING algorithm.
     * @param query Query object
     * @param k Number of nearest neighbours to return
     * @param params Additional parameters
     * @param candidates  List of candidates
     * @return List of nearest neighbours
     */
    public RankedSortedCollection findNearestSubsequencesSPRING(I query, int k, 
            Parametric params, Collection<I> candidates) throws NoSuchMethodException, 
            InstantiationException, IllegalAccessException, IllegalArgumentException, 
            InvocationTargetException {
        // initiate operation for k results
        KNNQueryOperation op = new KNNQueryOperation(query, k, AnswerType.CLONED_OBJECTS);
        // initiate the answer collection to handle overlapping objects
        OverlappingAnnotationRemovalCollection answerCollection = new OverlappingAnnotationRemovalCollection();   
        // The collection is attached to the operation before any addToAnswer, so every accepted
        // subsequence lands in it. It is returned directly at the end.
        answerCollection.setQuery(query);
        op.setAnswerCollection(answerCollection);
                
        // go through all candidates (sequences)
        for (I candidate : candidates) {
            // get sliding alignment between query and candidate sequence
            SPRINGSubsequenceSearchAlgorithm candidateAlignments = 
                    new SPRINGSubsequenceSearchAlgorithm((Sequence) query, (Sequence) candidate);  
            
            // get data from alignment
            int querySize = query.getObjectCount();
            int sequenceSize = candidate.getObjectCount();
            // Row querySize holds alignments of the whole query. Column j is the candidate end
            // position, which is 1-based.
            float[][] dist = candidateAlignments.getDistances();
            int[][] start = candidateAlignments.getStartPositions();            
            // Reset for each candidate sequence. When the answer is already full, the current k-th
            // distance is the starting reference.
            float lastAddedDistance = op.isAnswerFull() ? op.getAnswerDistance() : Float.MAX_VALUE;
            // -1 makes the first subsequence of a sequence never count as overlapping, because
            // offsets are at least 0.
            int lastAddedEndOffset =  -1;
            
            // iterate through the 'ending' objects 
            // (i.e. vector of candidate alignments for subsequences 
            // ending at j-th object)
            for (int j = 1; j <= sequenceSize; j++) {               
                // "-1" to have the correct starting (inclusive) index
                int candidateStartIndex = start[querySize][j] - 1;     
                // j is the 1-based inclusive end, which equals the 0-based exclusive end that
                // getSubsequenceData takes. Offsets step by round(segmentSize * shiftRatio). With
                // size 80 and ratio 0.5 the step is 40, so start index 3 with 4 segments gives
                // offset 120 and length 3*40+80 = 200.
                int candidateEndIndex = j;
                // get the correct distance from the matrix
                float candidateDistance = dist[querySize][j];

                // candidate length in segments
                int candidateLengthMW = candidateEndIndex - candidateStartIndex;
                
                // compute offset into sequence
                int candidateOffset = candidateStartIndex * Math.round(motionModel.getSegmentSize() * motionModel.getSegmentShiftRatio());                
                // compute length
                int candidateLength = (candidateLengthMW - 1) * Math.round(motionModel.getSegmentSize() * motionModel.getSegmentShiftRatio()) + motionModel.getSegmentSize();               

                // skip candidates with worse distance that overlap the last added one,
                // as well as candidates shorter than half of the query
                if ((candidateDistance > lastAddedDistance && candidateOffset <= lastAddedEndOffset) || (candidateLengthMW < querySize/2)) {
                    // querySize/2 is integer division, so a 5-segment query needs at least 2
                    // segments. A distance equal to the last added one is not skipped by the
                    // overlap rule.
                    continue;
                }
                
                // Needs a public constructor of the candidate's class that takes a List. Otherwise
                // NoSuchMethodException propagates and ends the whole search. The key is built
                // from the locator up to its first "_", then "_0_", the offset and the length.
                MetaObjectArray candidateSubsequence = candidate.getClass().getConstructor(List.class).newInstance(((Sequence) candidate).getSubsequenceData(candidateStartIndex, candidateEndIndex));
                // set object key from sequence id, offset and length
                candidateSubsequence.setObjectKey(new AbstractObjectKey(candidate.getLocatorURI().split("_")[0] + "_0" + "_" + candidateOffset + "_" + candidateLength));                

                // insert candidate into the answer (objects are cloned)
                RankedAbstractObject addedObject = op.addToAnswer(candidateSubsequence, candidateDistance, null);
                
                // update the last added object information to avoid addition 
                // of overlapping objects with worse score
                if (addedObject != null) {
                    // Only a subsequence actually returned by addToAnswer moves the overlap
                    // reference. A rejected one blocks nothing after it.
                    lastAddedDistance = candidateDistance;
                    // Inclusive last offset: 120 + 200 - 1 = 319 in the example above.
                    lastAddedEndOffset = candidateOffset + candidateLength - 1;
                } // if                
            } // for
        } // for       
        
        // The operation wrote its answer into this collection, so no result is read back from op.
        return answerCollection;
    }   

    
    /**
     * Method computing a list of best scoring subsequences 
     * from a given data collection (dataset) for a given 
     * query, without using any index, using sliding window.
     * @param query Query object
     * @param k Number of nearest neighbours to return
     * @param params Additional parameters
     * @return List of nearest neighbours
     */
    public RankedSortedCollection findNearestSubsequencesSlidingWindow(I query, int k, 
            Parametric params) throws NoSuchMethodException, 
            InstantiationException, IllegalAccessException, IllegalArgumentException, 
            InvocationTargetException {
        return findNearestSubsequencesSlidingWindow(query, k, params, dataset.values());
    }

    /**
     * Method computing a list of best scoring subsequences 
     * from a given list of candidates for a given 
     * query, without using any index, using sliding window.
     * @param query Query object
     * @param k Number of nearest neighbours to return
     * @param params Additional parameters
     * @param candidates List of candidates
     * @return List of nearest neighbours
     */
    public RankedSortedCollection findNearestSubsequencesSlidingWindow(I query, int k, 
            Parametric params, Collection<I> candidates) throws NoSuchMethodException, 
            InstantiationException, IllegalAccessException, IllegalArgumentException, 
            InvocationTargetException {
        // progress variables
        int totalCandidateCount = 0;                
        // variables for sliding window search
        int queryLength = query.getObjectCount();
        // Step 1 tries every start. A sequence of 10 segments with a 4-segment query gives 7
        // windows, and a sequence shorter than the query gives none.
        int slidingWindowStepSize = 1;
        // initiate operation for k results
        KNNQueryOperation op = new KNNQueryOperation(query, k, AnswerType.CLONED_OBJECTS);
        // initiate the answer collection to handle overlapping objects
        OverlappingAnnotationRemovalCollection answerCollection = new OverlappingAnnotationRemovalCollection();   
        answerCollection.setQuery(query);
        // Attached before the loop so all addToAnswer calls fill the returned collection.
        op.setAnswerCollection(answerCollection);
        // go through all the candidates (sequences)
        for (I candidate : candidates) {
            // number of candidates in this sequence
            int seqCandidateCount = 0;
            
            // save sequence ID
            String candidateSeqId = ObjectMgmt.parseObjectParentSequenceId(candidate);
            // sliding window search

            int candidateStartIndex = 0;
            // Every window has exactly the query length, so the length below is the same for all
            // windows.
            while (candidateStartIndex + queryLength <= candidate.getObjectCount()) {
                
                // copy candidate sequence            
                MetaObjectArray candidateSubsequence = candidate.getClass().getConstructor(List.class).newInstance(((Sequence) candidate).getSubsequenceData(candidateStartIndex, candidateStartIndex + queryLength));
                
                // compute offset into sequence
                int candidateOffset = candidateStartIndex * Math.round(motionModel.getSegmentSize() * motionModel.getSegmentShiftRatio());                
                // compute length
                int candidateLength = (queryLength - 1) * Math.round(motionModel.getSegmentSize() * motionModel.getSegmentShiftRatio()) + motionModel.getSegmentSize();               

                // set object key for the candidate from sequence id, offset and length
                candidateSubsequence.setObjectKey(new AbstractObjectKey(candidateSeqId + "_" + 0 + "_" + candidateOffset + "_" + candidateLength));

                // compute distance
                float candidateDistance = query.getDistance(candidateSubsequence);    
                // insert candidate into the result collection                
                op.addToAnswer(candidateSubsequence, candidateDistance, null);
                
                // shift the window
                candidateStartIndex += slidingWindowStepSize;
                // shift the shift counter
                seqCandidateCount++;                
            } // while     
        
            // add candidates for this sequence into total candidate count
            totalCandidateCount += seqCandidateCount;
        } // for     
        // Counts every window evaluated, whether or not the answer accepted it.
        System.out.println("  * processed " + totalCandidateCount + " candidates");
        
        return answerCollection;
    }    

    /**
     * @return the categoryObjects
     */
    public HashMap<String, Set<String>> getCategoryObjects() {
        // This is the live map, so changes made through it affect later statistics.
        return categoryObjects;
    }
    
}

package mcdr.metrics;

import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mcdr.test.utils.ObjectMgmt;

import messif.objects.util.RankedAbstractObject;
import messif.operations.query.KNNQueryOperation;

/**
 * Measures how well found subsequences match the annotated frames of the
 * ground truth.
 */
public class AnnotationMetrics {

    /**
     * Prints, for each k from 1 to maxK, the precision of the top k answer
     * subsequences averaged over the operations, one line "k\tprecision" for
     * each k. A subsequence (locator "sequenceId_0_offset_length", covering the
     * frames [offset, offset + length)) is relevant when at least half of its
     * frames are annotated with the query's category (the second part of the
     * query object's locator) in its sequence. The precision of an operation at
     * k is the number of relevant subsequences among its first k answers
     * divided by k; missing answers count as not relevant.
     * @param gt annotated frames: sequence id to category id to the set of annotated frames
     * @param ops executed operations whose answers are subsequences
     * @param maxK the largest k
     */
    public static void printStatistics(Map<String, Map<String, BitSet>> gt, List<KNNQueryOperation> ops, int maxK) {
        // relevance of each operation's top maxK answers, in answer order
        boolean[][] relevance = new boolean[ops.size()][maxK];
        for (int i = 0; i < ops.size(); i++) {
            KNNQueryOperation op = ops.get(i);
            String queryCategoryId = ObjectMgmt.parseObjectCategoryId(op.getQueryObject());
            Iterator<RankedAbstractObject> answerIt = op.getAnswer();
            for (int rank = 0; rank < maxK && answerIt.hasNext(); rank++) {
                relevance[i][rank] = isRelevant(gt, answerIt.next().getObject().getLocatorURI(), queryCategoryId);
            }
        }
        for (int k = 1; k <= maxK; k++) {
            float precisionSum = 0;
            for (boolean[] opRelevance : relevance) {
                int relevantCount = 0;
                for (int rank = 0; rank < k; rank++) {
                    if (opRelevance[rank]) {
                        relevantCount++;
                    }
                }
                precisionSum += (float) relevantCount / k;
            }
            System.out.println(k + "\t" + (precisionSum / ops.size()));
        }
    }

    /**
     * @param gt annotated frames: sequence id to category id to the set of annotated frames
     * @param locator locator of a subsequence, of the form "sequenceId_0_offset_length"
     * @param categoryId id of the category
     * @return whether the subsequence has frames and at least half of them are annotated with the category
     */
    private static boolean isRelevant(Map<String, Map<String, BitSet>> gt, String locator, String categoryId) {
        int offset = ObjectMgmt.parseObjectOffset(locator);
        int length = ObjectMgmt.parseObjectLength(locator);
        Map<String, BitSet> sequenceGT = gt.get(ObjectMgmt.parseObjectParentSequenceId(locator));
        if (length <= 0 || sequenceGT == null || !sequenceGT.containsKey(categoryId)) {
            return false;
        }
        int annotatedCount = sequenceGT.get(categoryId).get(offset, offset + length).cardinality();
        return 2 * annotatedCount >= length;
    }

}

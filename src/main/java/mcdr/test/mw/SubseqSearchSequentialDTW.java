package mcdr.test.mw;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mcdr.objects.extraction.CaffeObjectMotionImageSocketExtractor;
import mcdr.objects.utils.OverlappingAnnotationRemovalCollection;
import mcdr.preprocessing.transformation.SequenceMocapConvertor;
import mcdr.sequence.SequenceMocap;
import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;
import mcdr.test.utils.GTMgmt;
import mcdr.test.utils.ObjectMgmt;
import mcdr.test.utils.SequenceMocapMgmt;

import messif.objects.LocalAbstractObject;
import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.RankedAbstractObject;
import messif.operations.AnswerType;
import messif.operations.query.KNNQueryOperation;

/**
 * Sequential search for the subsequences of skeleton sequences that are the
 * most similar to a query action by DTW.
 */
public class SubseqSearchSequentialDTW {

    /**
     * Finds the k subsequences of the candidate sequences nearest to the query.
     * A window as long as the query slides over each candidate, shifted by
     * {@code Math.round(segmentSize * segmentShiftRatio)} frames (at least 1);
     * the query and each window are normalised by the convertors and compared
     * by DTW. The windows are offered to an
     * {@link OverlappingAnnotationRemovalCollection}, so no two results overlap
     * and none overlaps the query.
     * <p>
     * The query and the candidates are at the reduced frame rate; each window
     * is mapped to the original frame rate (its frames multiplied by
     * {@code originalFpsRate / reducedFpsRate}) and the offered object is that
     * part of the original sequence, cut at the original sequence's end, with
     * the locator "sequenceId_0_offset_length" in original frames. The results
     * are printed, each followed by the ground-truth actions it overlaps.
     * @param query the query action, a {@link SequenceMocap} with a locator of the form "sequenceId_categoryId_offset_length"
     * @param k number of subsequences to find
     * @param candidateSequences sequences searched, with locators of the form
     *        "sequenceId_categoryId_offset_length" whose offset is the candidate's
     *        first frame in its parent sequence (at the reduced frame rate)
     * @param segmentSize size of a segment, in frames
     * @param segmentShiftRatio shift between neighbouring windows as a ratio of the segment size
     * @param origSeqMgmt the original sequences at the original frame rate; it must hold the parent sequence of every candidate
     * @param gtMgmt ground truth; it must hold the actions of the parent sequence of every result
     * @param sequenceConvertors normalisation steps applied to copies of the query and of each window; null for none
     * @param originalFpsRate frame rate of the original sequences
     * @param reducedFpsRate frame rate of the query and of the candidate sequences
     * @return the executed operation, whose answer holds the found subsequences
     */
    public static KNNQueryOperation findSubsequecesByMoCap(LocalAbstractObject query, int k, List<SequenceMocapPoseCoordsL2DTW> candidateSequences,
            int segmentSize, float segmentShiftRatio, SequenceMocapMgmt origSeqMgmt, GTMgmt gtMgmt,
            List<SequenceMocapConvertor<SequenceMocap<?>>> sequenceConvertors, int originalFpsRate, int reducedFpsRate) {
        SequenceMocap<?> querySequence = (SequenceMocap<?>) query;
        SequenceMocap<?> normalizedQuery = normalize(querySequence, sequenceConvertors);
        int windowLength = querySequence.getObjectCount();
        int windowShift = Math.max(1, Math.round(segmentSize * segmentShiftRatio));

        OverlappingAnnotationRemovalCollection answerCollection = new OverlappingAnnotationRemovalCollection();
        answerCollection.setQuery(query);
        KNNQueryOperation op = new KNNQueryOperation(query, k, false, AnswerType.ORIGINAL_OBJECTS, answerCollection);

        for (SequenceMocapPoseCoordsL2DTW candidate : candidateSequences) {
            String sequenceId = ObjectMgmt.parseObjectParentSequenceId(candidate);
            int candidateOffset = ObjectMgmt.parseObjectOffset(candidate.getLocatorURI());
            SequenceMocap<?> originalSequence = origSeqMgmt.getSequence(sequenceId);
            for (int start = 0; start + windowLength <= candidate.getObjectCount(); start += windowShift) {
                SequenceMocapPoseCoordsL2DTW window = new SequenceMocapPoseCoordsL2DTW(candidate.getSubsequenceData(start, start + windowLength));
                float distance = normalizedQuery.getDistance(normalize(window, sequenceConvertors));
                // a window farther than the k-th result of a full answer cannot be taken
                if (distance > op.getAnswerDistance()) {
                    continue;
                }
                int offset = (candidateOffset + start) * originalFpsRate / reducedFpsRate;
                int end = Math.min((candidateOffset + start + windowLength) * originalFpsRate / reducedFpsRate, originalSequence.getObjectCount());
                SequenceMocapPoseCoordsL2DTW result = new SequenceMocapPoseCoordsL2DTW(new ArrayList<>(originalSequence.getSubsequenceData(offset, end)));
                result.setObjectKey(new AbstractObjectKey(sequenceId + "_0_" + offset + "_" + (end - offset)));
                op.addToAnswer(result, distance, null);
            }
        }

        System.out.println("Query " + query.getLocatorURI() + ":");
        Iterator<RankedAbstractObject> answerIt = op.getAnswer();
        while (answerIt.hasNext()) {
            RankedAbstractObject answer = answerIt.next();
            String locator = answer.getObject().getLocatorURI();
            System.out.println("  " + locator + " (" + answer.getDistance() + ")");
            gtMgmt.writeMatchingCategories(locator);
        }
        return op;
    }

    /**
     * @param sequence the sequence to normalise; it is not changed
     * @param sequenceConvertors normalisation steps; null for none
     * @return the sequence itself when there are no steps, otherwise its normalised copy
     */
    private static SequenceMocap<?> normalize(SequenceMocap<?> sequence, List<SequenceMocapConvertor<SequenceMocap<?>>> sequenceConvertors) {
        if (sequenceConvertors == null) {
            return sequence;
        }
        return CaffeObjectMotionImageSocketExtractor.normalizeSequence(sequence.duplicate(), sequenceConvertors);
    }

}

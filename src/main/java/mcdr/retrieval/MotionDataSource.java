/*
 * Records the file locations of one motion dataset and turns them into loaded managers. Skeleton
 * sequences and actions come from fixed paths, while motion-word files are found by filling a
 * format template with the vocabulary size and the parameters of the word kind.
 * createMwActionsMgmt picks the matching index and sequence class from the motion-word class, asks
 * getMwActionsFilepath for the file using the same Parametric, and streams that file into a
 * MwDatasetMgmtOld. Every loading method builds a new manager and reads its file again on each
 * call.
 */
package mcdr.retrieval;

import java.io.IOException;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordNMatches;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;
import mcdr.sequence.impl.SequenceMotionWordsDTW;
import mcdr.sequence.impl.SequenceMotionWordsNMatchesDTW;
import mcdr.sequence.impl.SequenceMotionWordsSoftAssignmentDTW;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.MwDatasetMgmtOld;
import mcdr.test.utils.ObjectCategoryMgmt;
import mcdr.test.utils.ObjectMgmt;
import mcdr.test.utils.SequenceMocapMgmt;

import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.utility.Parametric;

public class MotionDataSource {

    /**
     * Unique identifier of the data source.
     */
    private final String sourceId;

    private final String skeletonActionsFilepath;

    private final String skeletonSequencesFilepath;

    /**
     * Format template with one %d filled by the vocabulary size; a template ending in
     * "kmeans-%d.data" with 1500 yields "kmeans-1500.data".
     */
    private final String hMwActionsFilepathTemplate;

    private final String hMwSequencesFilepathTemplate;

    /**
     * Format templates with three %d slots filled in order by vocabulary size, maximum distance
     * and maximum size of the soft assignment.
     */
    private final String sMwActionsFilepathTemplate;

    private final String sMwSequencesFilepathTemplate;

    /**
     * Format templates with three %d slots filled in order by vocabulary size, number of matches
     * and number of overlays.
     */
    private final String moMwActionsFilepathTemplate;

    private final String moMwSequencesFilepathTemplate;

    /**
     * Handed unchanged to both ObjectMgmt.read and MwDatasetMgmtOld.loadData, so one list applies
     * to skeleton and motion-word actions alike; null is passed on as is.
     */
    private final String[] ignoredCategoryIds;

    private final String selectedQueriesFilepath;

    private final String gtFilepath;
    
    public MotionDataSource(String sourceId, String skeletonActionsFilepath, String skeletonSequencesFilepath, String hMwActionsFilepathTemplate, String hMwSequencesFilepathTemplate, String sMwActionsFilepathTemplate, String sMwSequencesFilepathTemplate, String moMwActionsFilepathTemplate, String moMwSequencesFilepathTemplate, String[] ignoredCategoryIds, String selectedQueriesFilepath, String gtFilepath) {
        this.sourceId = sourceId;
        this.skeletonActionsFilepath = skeletonActionsFilepath;
        this.skeletonSequencesFilepath = skeletonSequencesFilepath;
        this.hMwActionsFilepathTemplate = hMwActionsFilepathTemplate;
        this.hMwSequencesFilepathTemplate = hMwSequencesFilepathTemplate;
        this.sMwActionsFilepathTemplate = sMwActionsFilepathTemplate;
        this.sMwSequencesFilepathTemplate = sMwSequencesFilepathTemplate;
        this.moMwActionsFilepathTemplate = moMwActionsFilepathTemplate;
        this.moMwSequencesFilepathTemplate = moMwSequencesFilepathTemplate;
        this.ignoredCategoryIds = ignoredCategoryIds;
        this.selectedQueriesFilepath = selectedQueriesFilepath;
        this.gtFilepath = gtFilepath;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * Reads the whole sequences file into a new manager on each call, parsing every entry as
     * SequenceMocapPoseCoordsL2DTW.
     */
    public SequenceMocapMgmt getSkeletonSequencesMgmt() throws IOException {
        SequenceMocapMgmt skeletonSeqMgmt = new SequenceMocapMgmt();
        skeletonSeqMgmt.read(SequenceMocapPoseCoordsL2DTW.class, skeletonSequencesFilepath);
        return skeletonSeqMgmt;
    }

    /**
     * A fresh ObjectCategoryMgmt is built per call, so managers from two calls hold separate
     * category managers.
     */
    public ObjectMgmt getSkeletonActionsMgmt() throws IOException {
        ObjectCategoryMgmt categoryMgmt = new ObjectCategoryMgmt();

        ObjectMgmt skeletonActionsMgmt = new ObjectMgmt(categoryMgmt);
        skeletonActionsMgmt.read(SequenceMocapPoseCoordsL2DTW.class, skeletonActionsFilepath, null, ignoredCategoryIds, null, null, false);
        return skeletonActionsMgmt;
    }

    public String getSelectedQueriesFilepath() {
        return selectedQueriesFilepath;
    }

    /**
     * String.format ignores surplus arguments but throws if the template has more %d slots than
     * arguments, so each template must match the arity of its method.
     */
    public String getHMwSequencesFilepath(int vocabularySize) {
        return String.format(hMwSequencesFilepathTemplate, vocabularySize);
    }

    public String getSMwSequencesFilepath(int vocabularySize, int D, int K) {
        return String.format(sMwSequencesFilepathTemplate, vocabularySize, D, K);
    }

    public String getMoMwSequencesFilepath(int vocabularySize, int M, int N) {
        return String.format(moMwSequencesFilepathTemplate, vocabularySize, M, N);
    }

    /**
     * Classes are compared by exact equality, so any other class, subclasses of the two named ones
     * included, takes the hard-word branch. The parameter values go straight into %d slots, so
     * they must be integer objects such as the Integer the experiment map stores; a Float or
     * String makes String.format throw.
     */
    public String getMwActionsFilepath(Class<? extends ObjectMotionWord> objectClass, Parametric mwParameters) {
        if (objectClass.equals(ObjectMotionWordNMatches.class)) {
            return String.format(moMwActionsFilepathTemplate, mwParameters.getParameter("vocabularySize"), mwParameters.getParameter("moMW-nMatches"), mwParameters.getParameter("moMW-numberOfOverlays"));
        } else if (objectClass.equals(ObjectMotionWordSoftAssignment.class)) {
            return String.format(sMwActionsFilepathTemplate, mwParameters.getParameter("vocabularySize"), mwParameters.getParameter("sMW-maxDistance"), mwParameters.getParameter("sMW-maxSize"));
        } else { // Default case, meant for hard motion words (ObjectMotionWord.class)
            return String.format(hMwActionsFilepathTemplate, mwParameters.getParameter("vocabularySize"));
        }
    }

    /**
     * The three checks are exact class matches, so at most one applies; moMW-numberOfOverlays must
     * be an Integer for its cast.
     */
    public MwDatasetMgmtOld createMwActionsMgmt(Class<? extends ObjectMotionWord> objectClass, Parametric mwParameters) throws IllegalArgumentException, IOException {
        MatchingMWIndex matchingMWindex = null;
        Class<? extends SequenceMotionWords<?>> sequenceClass = null;
        if (objectClass.equals(ObjectMotionWord.class)) {
            matchingMWindex = new MatchingMWIndexHard();
            sequenceClass = SequenceMotionWordsDTW.class;
        }
        if (objectClass.equals(ObjectMotionWordNMatches.class)) {
            matchingMWindex = new MatchingMWIndexNMatches((Integer) mwParameters.getParameter("moMW-numberOfOverlays"));
            sequenceClass = SequenceMotionWordsNMatchesDTW.class;
        }
        if (objectClass.equals(ObjectMotionWordSoftAssignment.class)) {
            matchingMWindex = new MatchingMWIndexSoftAssignment();
            sequenceClass = SequenceMotionWordsSoftAssignmentDTW.class;
        }

        // The same Parametric must carry bagDistanceMeasure, useTf and useIdf with these types,
        // and each manager gets its own new MWDictionary.
        MwDatasetMgmtOld dataMgmt = new MwDatasetMgmtOld(new MWDictionary(), matchingMWindex, (BagDistanceMeasure) mwParameters.getParameter("bagDistanceMeasure"), (Boolean) mwParameters.getParameter("useTf"), (Boolean) mwParameters.getParameter("useIdf"));
        // Sequences of objectClass words are parsed from the file chosen by the same class and
        // parameters, so the index and the file agree.
        StreamGenericAbstractObjectIterator actionsFileIterator = new StreamGenericAbstractObjectIterator(sequenceClass, getMwActionsFilepath(objectClass, mwParameters));
        // Loading runs only after the index and measures are fixed, with the ignored category ids
        // passed along.
        dataMgmt.loadData(actionsFileIterator, ignoredCategoryIds);
        return dataMgmt;
    }

}

package mcdr.test.utils;

import java.io.IOException;

import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndex;
import mcdr.sequence.SequenceMotionWords;

import messif.objects.util.StreamGenericAbstractObjectIterator;

/**
 * Stores references to data supplied as the same mocap dataset to one or more search phases.
 */
public class PhaseProcessingSettings {

    public enum searchType {
        ACTION_SEARCH, SUBSEQUENCE_SEARCH
    }

    public enum searchPhase {
        SEARCH, REFINE
    }

    private final MatchingMWIndex matchingMWindex;

    private final MWDictionary dict;

    private final MwDatasetMgmtOld datasetMgmt;

    /**
     * Inits and loads data for the mocap dataset to be supplied in one or more search phases
     *
     * @param mwClass class of the motion word sequences stored in the data files
     * @param mwActionsFile file with actions (can be null if not used)
     * @param mwSequenceFile file with sequences (can be null if not used)
     * @param ignoredCategoryIds IDs of categories to be ignored when loading actions
     */
    public PhaseProcessingSettings(Class<? extends SequenceMotionWords<?>> mwClass, String mwActionsFile, String mwSequenceFile,
                                   MatchingMWIndex matchingMWindex, MWDictionary dict, BagDistanceMeasure bagDistMeasure,
                                   boolean useTf, boolean useIdf, searchType sType, String[] ignoredCategoryIds) throws IllegalArgumentException, IOException {
        this.matchingMWindex = matchingMWindex;
        this.dict = dict;
        // The dataset manager is built before any loading, with the same dictionary, index and bag
        // settings that the loaded data will use.
        this.datasetMgmt = new MwDatasetMgmtOld(dict, matchingMWindex, bagDistMeasure, useTf, useIdf);
        // sType must not be null, since equals is called on it. Only the file matching the search
        // type is read; the other file name is ignored.
        if(sType.equals(searchType.ACTION_SEARCH)){
            StreamGenericAbstractObjectIterator actionsFileIterator = (mwActionsFile==null)? null : new StreamGenericAbstractObjectIterator(mwClass, mwActionsFile);
            // Ignored category IDs are applied only when loading actions.
            this.datasetMgmt.loadData(actionsFileIterator, ignoredCategoryIds);
        }
        if(sType.equals(searchType.SUBSEQUENCE_SEARCH)){
                    StreamGenericAbstractObjectIterator sequenceFileIterator = (mwSequenceFile==null)? null : new StreamGenericAbstractObjectIterator(mwClass, mwSequenceFile);
                    // Sequences are loaded with no ignored categories, even if some were given.
                    this.datasetMgmt.loadData(sequenceFileIterator, null);
        }
    }

    public MwDatasetMgmtOld getDatasetMgmt() {
        return datasetMgmt;
    }

    public MWDictionary getDictionary() {
        return dict;
    }

    public MatchingMWIndex getMatchingMWindex() {
        return matchingMWindex;
    }
}
